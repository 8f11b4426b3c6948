/*
 * Boxed Long fields let a missing figure stay null, apart from a real zero.
 */
package com.wellaren.model.forum;

/**
 * The forum's statistics; a figure that the server does not give stays null.
 */
public class ForumStatisticsData {
    public Long totalThreads;
    public Long totalPosts;
    public Long totalMembers;
    public Long activeMembers;
    public Long totalOnline;
    public Long guestOnline;
}
