/*
 * Posts one attachment to an upload URL as a multipart form and parses the JSON reply with Gson.
 * Each public method opens its own default HTTP client, sends a request built by one of the two
 * private builders, and closes the response and then the client in nested finally blocks. Files on
 * disk go in as a file body and streamed content as an input-stream body, and both requests carry
 * the same bsid text part. Replies decode into ResultOfTransfer or, for the RCS variants, into
 * ResultOfTransferRCS.
 */
package biz.elberio.worker.fileuploader;

import biz.elberio.constant.BgmsConst;
import biz.elberio.vo.fileuploader.ResultOfTransfer;
import biz.elberio.vo.fileuploader.ResultOfTransferRCS;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class FileTransfer {

	Gson gson = new Gson();

	/**
	 * Because a client is created and closed on every call, no connection state carries over
	 * between uploads. An IOException from execute or from reading the body still propagates after
	 * both finally blocks have run.
	 */
	public ResultOfTransfer doTransfer(String uploadUrl, File file) throws IOException {
		CloseableHttpClient httpclient = HttpClients.createDefault();
		try {
			HttpPost httppost = getHttpPost(uploadUrl, file);
			CloseableHttpResponse response = httpclient.execute(httppost);
			try {
				// The body must be read here, before the finally closes the response, or the
				// entity would no longer be readable.
				return printResult(response);
			} finally {
				response.close();
			}
		} finally {
			httpclient.close();
		}
	}

	public ResultOfTransfer doTransferMMS(String uploadUrl, InputStream inputStream, String filename) throws IOException {
		CloseableHttpClient httpclient = HttpClients.createDefault();
		try {
			HttpPost httppost = getHttpPostMMS(uploadUrl, inputStream, filename);
			CloseableHttpResponse response = httpclient.execute(httppost);
			try {
				return printResult(response);
			} finally {
				response.close();
			}
		} finally {
			httpclient.close();
		}
	}

	private ResultOfTransfer printResult(CloseableHttpResponse response) throws IOException {
		HttpEntity resEntity = response.getEntity();
		ResultOfTransfer resData = null;
		if (resEntity != null) {
			// With no entity the method returns null, and callers still record that as a result. A
			// body that is not valid JSON makes Gson throw an unchecked exception.
			String responseString = EntityUtils.toString(resEntity, "UTF-8");
			resData = gson.fromJson(responseString, ResultOfTransfer.class);
		}
		return resData;
	}

	/**
	 * The boolean only selects this overload, so the same file request is parsed as
	 * ResultOfTransferRCS.
	 */
	public ResultOfTransferRCS doTransfer(String uploadUrl, File file, boolean isRcs) throws IOException {
		CloseableHttpClient httpclient = HttpClients.createDefault();
		try {
			HttpPost httppost = getHttpPost(uploadUrl, file);

			CloseableHttpResponse response = httpclient.execute(httppost);
			try {
				return printResult(response, true);
			} finally {
				response.close();
			}
		} finally {
			httpclient.close();
		}
	}

	public ResultOfTransferRCS doTransferRCS(String uploadUrl, InputStream inputStream, String filename) throws IOException {
		CloseableHttpClient httpclient = HttpClients.createDefault();
		try {
			HttpPost httppost = getHttpPostMMS(uploadUrl, inputStream, filename);
			CloseableHttpResponse response = httpclient.execute(httppost);
			try {
				return printResult(response, true);
			} finally {
				response.close();
			}
		} finally {
			httpclient.close();
		}
	}
	private ResultOfTransferRCS printResult(CloseableHttpResponse response, boolean isRcs) throws IOException {
		HttpEntity resEntity = response.getEntity();
		ResultOfTransferRCS resData = null;
		if (resEntity != null) {
			String responseString = EntityUtils.toString(resEntity, "UTF-8");
			resData = gson.fromJson(responseString, ResultOfTransferRCS.class);
		}
		return resData;
	}

	private HttpPost getHttpPost(String uploadUrl, File file) {
		HttpPost httppost = new HttpPost(uploadUrl);

		// Both builders use the part names uploadFile and bsid, so local and streamed uploads send
		// the same form shape.
		FileBody bin = new FileBody(file);
		StringBody bsid = new StringBody(BgmsConst.BS_ID, ContentType.TEXT_PLAIN);

		HttpEntity reqEntity = MultipartEntityBuilder.create()
				.addPart("uploadFile", bin)
				.addPart("bsid", bsid).build();
		httppost.setEntity(reqEntity);
		return httppost;
	}

	private HttpPost getHttpPostMMS(String uploadUrl, InputStream inputStream, String filename) {
		HttpPost httppost = new HttpPost(uploadUrl);

		// The stream is not closed here. The caller owns it and must keep it open until execute
		// has sent the request.
		InputStreamBody body = new InputStreamBody(inputStream, filename);

		HttpEntity reqEntity = MultipartEntityBuilder.create()
				.addPart("uploadFile", body)
				.addTextBody("bsid", BgmsConst.BS_ID, ContentType.TEXT_PLAIN)
				.build();
		httppost.setEntity(reqEntity);
		return httppost;
	}
}
