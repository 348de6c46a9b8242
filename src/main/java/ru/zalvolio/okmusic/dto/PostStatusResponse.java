package ru.zalvolio.okmusic.dto;

/**
 * The status posted on the user's page: its id and the text the server made from the artist.
 */
public class PostStatusResponse extends Response {

    private long id;

    private String text;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
