// Stand-in for the host platform: the request context, only the members this module calls.
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CONTEXT = new RequestContext();

    public static RequestContext get() {
        return CONTEXT;
    }

    /** The current user: system property mps.user.id, 1 when unset. */
    public long getCurrUserId() {
        return Long.getLong("mps.user.id", 1L);
    }
}
