/*
 * Data holder for a page request: a kind code, url, body, node index and bounding box, all public
 * and settable. -1 marks an unset number, and HtmlElement reads the body on submits and link
 * presses.
 */
package unnamed;

public class Request {

	public int kind = -1;

	public String url = null;

	public String body = null;

	public int nodeIndex = -1;

	public int left = -1;

	public int top = -1;

	public int right = -1;

	public int bottom = -1;

	/**
	 * Leaves url and body null.
	 */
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

	public int getNodeIndex() {
		return nodeIndex;
	}

	public void setKind(int kind) {
		this.kind = kind;
	}

	public void setLeft(int left) {
		this.left = left;
	}

	public void setTop(int top) {
		this.top = top;
	}

	public void setRight(int right) {
		this.right = right;
	}

	public void setBottom(int bottom) {
		this.bottom = bottom;
	}

}
