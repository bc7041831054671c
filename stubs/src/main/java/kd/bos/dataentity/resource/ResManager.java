// Stand-in for the host platform: the resource lookup, giving back the text itself.
package kd.bos.dataentity.resource;

public final class ResManager {

    private ResManager() {
    }

    /**
     * resId and project are ignored, so the text stays unlocalized, unlike the platform, which
     * looks it up by resId.
     */
    public static String loadKDString(String text, String resId, String project) {
        return text;
    }

    /** The text formatted with the args (String.format); no args give the text as is. */
    public static String loadKDString(String text, String resId, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
