package ru.zalvolio.okmusic.dto;

/**
 * The signed-in user. avatarUrl carries a photoType parameter that selects the picture size.
 */
public class GetCurrentUserResponse extends Response {

    private String uid;

    private String name;

    private String avatarUrl;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }
}
