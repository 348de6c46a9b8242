/*
 * Provides a single Jackson ObjectMapper, created on first use, for turning JSON into objects and
 * back. The mapper ignores JSON properties that the target class does not declare.
 */
package ru.zalvolio.okmusic.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class JsonHelper
{
	public static JsonHelper getInstance()
	{
		// Double-checked locking. The volatile field ensures that a thread which sees a non-null
		// instance also sees it fully built.
		if (instance == null)
		{
			synchronized (JsonHelper.class)
			{
				if (instance == null)
				{
					instance = new JsonHelper();
				}
			}
		}
		return instance;
	}

	private static volatile JsonHelper instance;

	private JsonHelper()
	{
		mapper = new ObjectMapper();
		// Unknown or ignored JSON fields are skipped instead of failing the whole read.
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		mapper.configure(DeserializationFeature.FAIL_ON_IGNORED_PROPERTIES, false);
	}

	public <T> T deserializeObject(String jsonObject, Class<T> valueType) throws IOException
	{
		return mapper.readValue(jsonObject, valueType);
	}

	public <T> List<T> deserializeArray(String jsonArray, Class<T> elementType) throws IOException
	{
		// A Class alone cannot carry the element type of a list, so an ArrayList type of
		// elementType is built for Jackson to fill.
		CollectionType collectionType = mapper.getTypeFactory()
				.constructCollectionType(ArrayList.class, elementType);
		return mapper.readValue(jsonArray, collectionType);
	}

	public String serialize(Object o) throws JsonProcessingException
	{
		return mapper.writeValueAsString(o);
	}

	private ObjectMapper mapper;
}
