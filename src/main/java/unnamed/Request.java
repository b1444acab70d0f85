package unnamed;

public class Request {

	/**
	 * The int fields start at -1 and the strings at null until a constructor or setter assigns
	 * them.
	 */
	public int kind = -1;

	public String url = null;

	public String body = null;

	public int status = -1;

	public int timeout = -1;

	public int retries = -1;

	public int priority = -1;

	public int maxSize = -1;

	public Request(int kind) {
		this.kind = kind;
	}

	public Request(int kind, String url, String body) {
		this.kind = kind;
		this.url = url;
		this.body = body;
	}

	public int getKind() {
		return kind;
	}

	public void setUrl(String modifiedUrl) {
		this.url = modifiedUrl;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public int getStatus() {
		return status;
	}

	public void setKind(int kind) {
		this.kind = kind;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setRetries(int retries) {
		this.retries = retries;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}

}
