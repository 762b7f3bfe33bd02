/*
 * Shared enums; DisplayMode names are matched against bottom bar button tags with valueOf.
 */
package app.core.constant;

public class Constants {
    public enum DisplayMode { Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search }

    public enum Screen { FeedArticleView }
}
