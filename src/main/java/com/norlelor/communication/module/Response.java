/*
 * Holds one request's result: status, body bytes with charset and content type, error text,
 * resource and caller tag.
 */
package com.norlelor.communication.module;

import java.io.UnsupportedEncodingException;

public final class Response {
	public int status;
	public byte[] content;
	public String charset;
	public String error;
	public String contentType;
    /**
     * Returns null without a body or when the charset name is unsupported.
     */
    public String toString() {
		String sContent = null;
		if(content != null) {
			try {
				if(charset != null) {
					sContent = new String(content, charset);
				} else {
					sContent = new String(content);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return sContent;
    }
    public String resource;
    public Object tag;
}
