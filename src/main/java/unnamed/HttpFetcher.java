/*
 * A background thread that performs one HTTP GET at a time on behalf of RequestPoller. enqueue
 * stores a single pending request, and run polls for it every 20 ms through takePending, which
 * moves it into current. run then makes sure a server address is known, calls fetch, and passes
 * current to owner.handleResponse. fetch builds the URL from the root host or the proxy, adds the
 * AK and KN query parameters, and reads the body. Failures are recorded in the response's error
 * and code fields rather than thrown. The connection and stream fields are shared between fetch
 * and closeStreams.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpFetcher extends Thread {

	private RequestPoller owner;
	public HttpConnection httpConnection = null;
	public InputStream inputStream = null;
	public OutputStream outputStream = null;
	/**
	 * pending is written by enqueue on other threads and read by takePending, both synchronized on
	 * this object; current is touched only on this thread, from takePending until handleResponse
	 * returns.
	 */
	private ServerResponse pending, current;
	/**
	 * Starts true so RequestPoller.navigate knows to call start() for the first request; run flips
	 * it to false.
	 */
	public boolean stopped = true;
	public static int waitTicks = 0;
	private String baseHost; // 主机／代理
	/**
	 * Incremented each time a reply contains markup; a refetch is made only while it is below 2.
	 */
	public int retryCount;

	public HttpFetcher(RequestPoller owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		stopped = false;
		while (stopped == false)
		{
			if (takePending())
			{

				// Cached _srv1/_srv2 are reused only after a previous lookup stored _GetServerOK
				// as "true"; otherwise, or when _srv1 is missing, a ServerFetcher is created and
				// the loop below spins until server1 is non-empty.
				if (Settings.getSetting("_GetServerOK") != null
						&& (Settings.getSetting("_GetServerOK")).equals("true"))
				{
					AppConfig.server1 = Settings.getSetting("_srv1");
					AppConfig.server2 = Settings.getSetting("_srv2");
					if (AppConfig.server1 == null) new ServerFetcher();
				}
				else
					new ServerFetcher();
				// 忙等待，直到服务器地址已被设置
				while (AppConfig.server1.equals(""));				
				fetch();
				// current is cleared after the hand-off so the next takePending decides the next
				// request.
				owner.handleResponse(current);
				current = null;
			}
			else
			{
				try
				{
					Thread.sleep(20L);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	private void fetch()
	{
		// Sets baseHost, which fetch needs for the URL or the X-Online-Host header.
		resolveRootUrl();
		String uri = "";
		// Through the proxy the request goes to proxyAddress and the real host is sent in
		// X-Online-Host.
		if (AppConfig.useProxy && !AppConfig.verbose)
			uri = "http://" + AppConfig.proxyAddress + "/N4/" + current.url;
		else
			uri = "http://" + baseHost + "/N4/" + current.url;
		if (Settings.getSetting("AK") == null)
		{
			Settings.putSetting("AK", AppConfig.appCode);
		}
		uri=appendAccessKey(uri);
		// Integer division; e.g. screenWidth 240 and spacing 3 give 40 points, so KN=60.
		int pointsOnScreen = MainMenuCanvas.screenWidth / (DataSeries.spacing * 2);
		uri = appendParam(uri, "kline", "KN", String.valueOf(20 + pointsOnScreen));// URL 含 kline 时追加 KN 参数
		try
		{
			if ((AppConfig.useProxy && !AppConfig.verbose))
			{
				httpConnection = (HttpConnection) Connector.open(uri);
				httpConnection.setRequestProperty("X-Online-Host", baseHost);
			}
			else
			{
				httpConnection = (HttpConnection) Connector.open(uri);
			}
			httpConnection.setRequestProperty("User-Agent", "UNTRUSTED/1.0");
			httpConnection.setRequestMethod(HttpConnection.GET);
			current.code = httpConnection.getResponseCode();

			// A non-200 status becomes an IOException caught below, while current.code keeps the
			// status for handleResponse.
			if (current.code != HttpConnection.HTTP_OK) { throw new IOException(
					"HTTP response code: " + current.code); }
			inputStream = httpConnection.openInputStream();

			// getLength is -1 when no Content-Length is sent; then the else branch reads single
			// bytes until end of stream, each mapped to the char with the same value 0–255.
			int length = (int) httpConnection.getLength();
			String data = null;
			int index = 0;
			int bytesRead = 0;

			if (length > 0)
			{
				ByteArrayOutputStream raw = new ByteArrayOutputStream(Math.min(length, 4096));
				byte[] chunk = new byte[1024];
				while ((index != length) && (bytesRead != -1))
				{
					// Never asks for more than the bytes still missing, so at most length bytes
					// are kept; a stream that ends early leaves a shorter body.
					bytesRead = inputStream.read(chunk, 0, Math.min(chunk.length, length - index));
					if (bytesRead > 0)
					{
						raw.write(chunk, 0, bytesRead);
						index = index + bytesRead;
					}
				}
				data = new String(raw.toByteArray());
				current.body = data;
			}
			else
			{
				StringBuffer sb = new StringBuffer();
				while ((bytesRead = inputStream.read()) != -1)
				{
					sb.append((char) bytesRead);
				}
				data = sb.toString();
				current.body = data;
			}
		}
		catch (ClassCastException e)
		{
			e.printStackTrace();
			current.error = e.toString();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			current.error = "网络IO错误："+ e.toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			current.error = "其它网络错误："+ e.toString();
		}
		finally
		{			
			// A body containing "<wml>" or "onevent" counts as a failure: its text moves to error
			// and code becomes -100, which handleResponse reports as a connection failure. fetch
			// then runs again while retryCount stays below 2, and the outer closeStreams runs
			// after that nested call.
			if (current.body != null
					&& !current.body.equals("")
					&& (current.body.indexOf("<wml>") != -1 || current.body
							.indexOf("onevent") != -1))
			{
				closeStreams();
				current.code = -100;
				current.error = current.body;
				current.body = null;
				retryCount++;
				if (retryCount < 2) 
					fetch();
			}
			closeStreams();
		}
	}

	private synchronized boolean takePending()
	{
		if (pending != null)
		{
			current = pending;
			pending = null;
			return true;
		}
		return false;
	}

	// 注: 发起新请求
	public final synchronized void enqueue(ServerResponse request)
	{
		// A non-null request overwrites any pending one not yet taken, so only the latest request
		// is fetched.
		if (request != null)
		{
			pending = request;
		}
	}

	/**
	 * Adds AK with "?" or "&", depending on whether the URL already has a query. E.g. "Data?TP=1"
	 * with AK "x" gives "Data?TP=1&AK=x". With no stored AK, appCode is used only when the URL has
	 * no "?"; otherwise "&AK=" is appended with no value.
	 */
	private static String appendAccessKey(String url)
	{
		StringBuffer tmp = new StringBuffer();
		if (Settings.getSetting("AK") == null || (Settings.getSetting("AK")).equals(""))
		{
			if (url.indexOf('?') == -1)
			{
				tmp.append(url);
				tmp.append("?");
				tmp.append("AK");
				tmp.append("=");
				tmp.append(AppConfig.appCode);
			}
			else
			{
				tmp.append(url);
				tmp.append("&");
				tmp.append("AK");
				tmp.append("=");
			}
		}
		else
		{
			if (url.indexOf('?') == -1)
			{
				tmp.append(url);
				tmp.append("?");
				tmp.append("AK");
				tmp.append("=");
				tmp.append(Settings.getSetting("AK"));
			}
			else
			{
				tmp.append(url);
				tmp.append("&");
				tmp.append("AK");
				tmp.append("=");
				tmp.append(Settings.getSetting("AK"));
			}
		}
		return tmp.toString();
	}

	private static String appendParam(String url, String keyword,
			String param, String val)
	{
		// The keyword is matched anywhere in the full URL, host and AK value included.
		if (url.indexOf(keyword) != -1)
		{
			StringBuffer tmp = new StringBuffer();
			if (url.indexOf('?') == -1)
			{
				tmp.append(url);
				tmp.append("?");
				tmp.append(param);
				tmp.append("=");
				tmp.append(val);
			}
			else
			{
				tmp.append(url);
				tmp.append("&");
				tmp.append(param);
				tmp.append("=");
				tmp.append(val);
			}
			url = tmp.toString();
		}
		return url;
	}

	private void closeStreams()
	{
		
		// Closes in order input, connection, output; an IOException from one skips the rest. The
		// fields are not nulled afterwards.
		try
		{
			if (inputStream != null)
			{
				inputStream.close();
			}
			if (httpConnection != null) httpConnection.close();
			if (outputStream != null) outputStream.close();
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}

	}

	private void resolveRootUrl()
	{
		String url = Settings.getSetting("_URLROOT");
                
		// The first call stores server1 as _URLROOT, and later calls reuse the stored value.
		if (url == null || url.equals(""))
		{
			url = AppConfig.server1;
			Settings.putSetting("_URLROOT", url);
		}
		baseHost = url;
	}
}
