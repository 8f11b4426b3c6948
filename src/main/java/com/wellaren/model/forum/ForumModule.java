/*
 * Holds one forum's address plus the session state that the forum store fills in: the session
 * token, the loaded forum flags and the signed-in user. The flag checks return false until
 * forumInfo is loaded, and they compare from the "1" side, so a null flag also reads as off.
 */
package com.wellaren.model.forum;

/**
 * A forum module: the forum's address, and the state of its session there.
 */
public class ForumModule {

    /**
     * Keys the module in the forum store's lookup and in the credential store's preference keys.
     */
    public final long id;
    public String url;

    /** Null until a session is opened. */
    public String session;
    /** Null until loaded. */
    public ForumInfo forumInfo;
    /** Null while nobody is signed in. */
    public User user;

    public ForumModule(long id, String url) {
        this.id = id;
        this.url = url;
    }

    public boolean isSignedIn() {
        return user != null;
    }

    public boolean isMemberListHidden() {
        return forumInfo != null && "1".equals(forumInfo.memberListHidden);
    }

    public boolean isGuestSearchAllowed() {
        return forumInfo != null && "1".equals(forumInfo.guestSearch);
    }

    public boolean supportsMessages() {
        return forumInfo != null && "1".equals(forumInfo.messages);
    }

    public boolean supportsConversations() {
        return forumInfo != null && "1".equals(forumInfo.conversations);
    }

    /** The forum's flags, each "1" when on. */
    public static class ForumInfo {
        public String peopleEnabled;
        public String signUpEnabled;
        public String memberListHidden;
        public String guestSearch;
        public String messages;
        public String conversations;
    }

    /**
     * Filled from the server's reply to a sign in or sign up.
     */
    public static class User {
        public String userId;
        public String userName;
        public String avatarUrl;
    }
}
