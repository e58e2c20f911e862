/*
 * Fetches a URL's body by HTTP GET, turning a non-200 status or an I/O failure into SysException.
 */
package ib.frame.net;

import ib.frame.exception.SysException;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class HttpUtil {

	/** Body of an HTTP GET of url. */
	public static byte[] fileToBytes(String url) throws SysException {
		// A fresh client per call, closed in finally.
		CloseableHttpClient client = HttpClients.createDefault();
		try {
			HttpResponse res = client.execute(new HttpGet(url));
			// Any other status, 204 included, throws with the status line.
			if (res.getStatusLine().getStatusCode() != 200) {
				throw new SysException("http get " + url + " : " + res.getStatusLine());
			}
			return EntityUtils.toByteArray(res.getEntity());
		} catch (IOException e) {
			throw new SysException("http get " + url + " : " + e.getMessage(), e);
		} finally {
			try {
				// A close failure is ignored, leaving the result or the thrown exception as is.
				client.close();
			} catch (IOException ignore) {
			}
		}
	}
}
