/*
 * Stand-in for the remote BGW gateway, for tests and local runs only; not part of the agent.
 */
package stub.bgw;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import biz.elberio.vo.fileuploader.ResultOfTransfer;
import biz.elberio.vo.fileuploader.ResultOfTransferRCS;

/**
 * HTTP POST /uploads and /rcsUploads: takes the multipart part "uploadFile", stores it as
 * upload.dir/yyyyMMdd/id.ext and answers {"Code","Message","FileName"} (/uploads) or
 * {"Code","Message","FileKey"} (/rcsUploads).
 */
class BgwUpload implements HttpHandler {

	private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

	private final File dir;

	BgwUpload(File dir) {
		this.dir = dir;
	}

	public void handle(HttpExchange ex) throws IOException {
		boolean rcs = ex.getRequestURI().getPath().startsWith("/rcsUploads");
		Object res;
		try {
			String name = store(ex.getRequestHeaders().getFirst("Content-Type"), readAll(ex.getRequestBody()));
			res = rcs ? new ResultOfTransferRCS("1000", "success", name) : new ResultOfTransfer("1000", "success", name);
			BgwGateway.log("upload: " + ex.getRequestURI().getPath() + " stored " + name);
		} catch (Exception e) {
			res = rcs ? new ResultOfTransferRCS("E999", e.toString(), null) : new ResultOfTransfer("E999", e.toString(), null);
			BgwGateway.log("upload: " + ex.getRequestURI().getPath() + " fail: " + e);
		}
		byte[] out = BgwConn.GSON.toJson(res).getBytes(BgwConn.UTF8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(200, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	/**
	 * Stores the "uploadFile" part of a multipart/form-data body; returns "yyyyMMdd/id.ext".
	 */
	private String store(String contentType, byte[] body) throws IOException {
		String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
		String text = new String(body, LATIN1); // one char per byte: indexes are byte offsets
		String delimiter = "\r\n--" + boundary;
		int at = text.indexOf("--" + boundary);
		while (at >= 0) {
			int headersStart = at + delimiter.length() - 2;
			int headersEnd = text.indexOf("\r\n\r\n", headersStart);
			int next = text.indexOf(delimiter, headersStart);
			if (headersEnd < 0 || next < 0) {
				break;
			}
			String headers = text.substring(headersStart, headersEnd);
			if (headers.contains("name=\"uploadFile\"")) {
				String fileName = param(headers, "filename=\"");
				String ext = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.') + 1).replaceAll("[^A-Za-z0-9]", "") : "";
				String name = new SimpleDateFormat("yyyyMMdd").format(new Date()) + "/" + UUID.randomUUID().toString().replace("-", "")
						+ "." + (ext.isEmpty() ? "jpg" : ext);
				File file = new File(dir, name);
				file.getParentFile().mkdirs();
				FileOutputStream fos = new FileOutputStream(file);
				try {
					fos.write(body, headersEnd + 4, next - headersEnd - 4);
				} finally {
					fos.close();
				}
				return name;
			}
			at = next + 2;
		}
		throw new IOException("no uploadFile part");
	}

	private static String param(String headers, String key) {
		int i = headers.indexOf(key);
		return i < 0 ? "" : headers.substring(i + key.length(), headers.indexOf('"', i + key.length()));
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;) {
			buf.write(b, 0, n);
		}
		return buf.toByteArray();
	}
}
