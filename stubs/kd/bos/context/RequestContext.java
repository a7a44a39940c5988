// Stand-in for the platform's RequestContext: the caller's account, user and session, per thread.
package kd.bos.context;

import java.util.UUID;

/**
 * get is null on any thread until set is called there; getCurrUserId throws NumberFormatException
 * when the user id is not numeric.
 */
public class RequestContext {

	private static final ThreadLocal<RequestContext> current = new ThreadLocal<>();

	private final String accountId;
	private final String tenantId;
	private final String userId;
	private final String client;
	private final String globalSessionId;
	private final String traceId = UUID.randomUUID().toString();

	public RequestContext(String accountId, String tenantId, String userId, String client, String globalSessionId) {
		this.accountId = accountId;
		this.tenantId = tenantId;
		this.userId = userId;
		this.client = client;
		this.globalSessionId = globalSessionId;
	}

	public static RequestContext get() {
		return current.get();
	}

	/**
	 * Makes rc the context of the calling thread; null clears it.
	 */
	public static void set(RequestContext rc) {
		current.set(rc);
	}

	public String getAccountId() {
		return accountId;
	}

	public String getTenantId() {
		return tenantId;
	}

	public String getUserId() {
		return userId;
	}

	public long getCurrUserId() {
		return Long.parseLong(userId);
	}

	public String getClient() {
		return client;
	}

	public String getGlobalSessionId() {
		return globalSessionId;
	}

	public String getTraceId() {
		return traceId;
	}
}
