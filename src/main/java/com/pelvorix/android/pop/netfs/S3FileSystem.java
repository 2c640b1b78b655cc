/*
 * Presents S3 storage as a file tree: the root lists the account's buckets, the first path segment
 * names a bucket, and the rest is an object key, with keys ending in "/" standing for folders.
 * Each operation looks up the user's credentials in user_infos and signs a string built from the
 * method, MD5, content type, date and resource with HMAC-SHA1. It then sends the request through a
 * new HttpClient and mostly treats a status below 300 as success. Credentials arrive through
 * setPrivateContent or the config file, and authenticate verifies them by listing the root before
 * saving them under account_user. Uploads run on a background thread that reads from a pipe the
 * caller writes into.
 */
package com.pelvorix.android.pop.netfs;

import android.util.Log;

import com.pelvorix.android.pop.netfs.utils.FastPipedInputStream;
import com.pelvorix.android.pop.netfs.utils.HttpUtils;
import com.pelvorix.android.pop.netfs.utils.LargeInputStreamEntity;
import com.pelvorix.android.pop.netfs.utils.UploadOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Paths are absolute, as "/bucket" or "/bucket/dir/file". Every request uses the virtual-host form
 * bucket.hostStr, and the host is reached with the scheme stored per user.
 */
public class S3FileSystem implements INetFileSystem {
	
	/**
	 * Plain record for one listed item. This class only sets and reads path, isDir, mtime and
	 * size; the other fields keep their defaults here.
	 */
	public static class S3FileCacheEntry {
		
		public int id = 0;
		
		public int serverId = 0;
		
		public int parentId = 0;
		
		public String path = null;
		
		/**
		 * 1 for a bucket or folder prefix, 0 for an object; convertToFileInfo tests for exactly 1.
		 */
		public int isDir = 0;
		
		public String hash = null;
		
		/**
		 * Seconds since the epoch, as parsed from CreationDate or LastModified; convertToFileInfo
		 * turns it into milliseconds.
		 */
		public int mtime = 0;

		/**
		 * Object size in bytes, taken from the listing's Size element.
		 */
		public long size = 0;
		
		
		public int checktime = 0;
		
		public int dir_type = 0;
		
		public int present = 0;
		
		public String url_id = "";
		public String url = "";
		
		public String etag = "";
		
		public String murl = "";
		
		public String curl = "";
		
		public String entry_id = "";

		public String thumb_url = "";

		public String web_url = "";
	}
	
	private final String TAG = "S3";
	
	private final int STAT_NET_TYPE_S3 = 10;
	
	/**
	 * Kept under private_storePath, with one line of credentials per user.
	 */
	private static final String CONFIG_FILE = "S3.cfg";
    /**
     * Separates the five fields of a config line. String.split reads it as a regex, but '#' has no
     * special meaning there, so it splits literally. A value containing this text changes the
     * field count, and loadS3UserInfos skips any line without exactly five fields.
     */
    private static final String CONFIG_SPLIT = "#####";
    
    private static final int HTTP_AUTH_FAIL = 401;
    
    private class S3UserInfo {
		public String client_id;
		public String client_secret;
		public String hostStr;
		public String httpProtocol;
	}
	
	/**
	 * Keyed by username until authenticate succeeds; from then on, keyed by the account_user name
	 * it derives.
	 */
	private HashMap<String, S3UserInfo> user_infos = new HashMap<String, S3FileSystem.S3UserInfo>();
	
	/**
	 * Set by setConfigDir; it must be set before the config file is loaded or saved.
	 */
	private String private_storePath = null;
	
	/**
	 * Parses the ISO timestamps in listings. The pattern stops at seconds, and parse(String)
	 * ignores trailing text such as a fraction and "Z"; the zone is set to UTC in the constructor.
	 */
	SimpleDateFormat formatter = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss");
	
	/**
	 * Indexed by days since the epoch shifted by 4, so index 0 is Sunday.
	 */
	private String[] week = new String[] { "Sun", "Mon", "Tue", "Wed", "Thu",
			"Fri", "Sat" };
	
	Random random = new Random();
	
	/**
	 * Set as a side effect of a successful root listing and returned by getUserLoginName;
	 * authenticate uses it as the new key for the credentials.
	 */
	private String account_user = null;
	
	/**
	 * Prepended to the body of the multi-object delete request.
	 */
	String xmlHeader = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";

	/**
	 * Only renameFile, copyFile and moveFile assign this, for folder paths, and nothing resets it,
	 * so a later call still reports an earlier message.
	 */
	private String lastErrorString = null;
	
	public S3FileSystem() {
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	/**
	 * Account registration is not done here: the method always returns 100 and leaves out
	 * untouched.
	 */
	@Override
	public int register(String username, String password, Object[] out) throws NetFsException {
		return 100;
	}
	
	/**
	 * SSL socket factory whose sockets come from its own TLS SSLContext, initialised with null
	 * arguments and so using the platform's default key managers, trust managers and randomness.
	 */
	public class MySSLSocketFactory extends SSLSocketFactory {
	    
	    SSLContext sslContext = SSLContext.getInstance("TLS");
	 
	    public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
	        super(truststore);
	 
	        sslContext.init(null, null, null);
	    }
	 
	    @Override
	    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
	        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	    }
	 
	    @Override
	    public Socket createSocket() throws IOException {
	        return sslContext.getSocketFactory().createSocket();
	    }
	}
	
	/**
	 * Builds a new client on every call, so no two operations share connections. It uses HTTP/1.1,
	 * UTF-8 content, a thread-safe connection manager with http on port 80 and https on port 443,
	 * and 30-second connect and read timeouts. If any of that setup throws, it returns a plain
	 * DefaultHttpClient that has none of these settings.
	 */
	public HttpClient getNewHttpClient() {
	    try {
	        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
	 
	        HttpParams params = new BasicHttpParams();
	        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
	 
	        SchemeRegistry registry = new SchemeRegistry();
	        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	        registry.register(new Scheme("https", sf, 443));
	 
	        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
	        
	        int timeoutConnection = 30000;
			HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
			int timeoutSocket = 30000;
			HttpConnectionParams.setSoTimeout(params, timeoutSocket);
	 
	        return new DefaultHttpClient(ccm, params);
	    } catch (Exception e) {
	        return new DefaultHttpClient();
	    }
	}
	
	/**
	 * Drops one trailing slash except from the root: "/a/b/" gives "/a/b", and "/" stays "/".
	 */
	private String removeLastChar(String path) {
		if (path.endsWith("/"))
		{
			if (!path.equals("/"))
			{
				path = path.substring(0, path.length() - 1);
			}
		}

		return path;
	}
	
	@Override
	public void setConfigDir(String store_path, String private_path) {
		private_storePath = private_path;
	}

	@Override
	public boolean addServer(String username, String params) throws NetFsException {
		return authenticate(username, params);
	}
	
	@Override
	public void delServer(String username, String passwd) {
		user_infos.remove(username);
		saveS3UserInfos();
	}
	
	/**
	 * Maps a cache entry to NetFileInfo, marking every entry readable and writable and names
	 * starting with "." as hidden.
	 */
	public NetFileInfo convertToFileInfo(S3FileCacheEntry fcache) {
		if (fcache == null) {
			return null;
		}
		NetFileInfo info = new NetFileInfo();
		
		info.path = fcache.path;
		info.name = getPathName(fcache.path);

		// Assigning first and then multiplying in the field keeps the product out of int range:
		// 1700000000 seconds becomes 1700000000000 ms, which would overflow as an int.
		info.lastModifiedTime = fcache.mtime;
		info.lastModifiedTime *= 1000;
		info.readable = true;
		info.writable = true;
		info.hidden = info.name.startsWith(".");
		info.isDirectory = fcache.isDir == 1;
		info.size = fcache.size;
		info.folder_type = 0;
		return info;
	}
	
	/**
	 * Inverse of convertToFileInfo. Milliseconds are truncated to whole seconds (1999 ms gives 1),
	 * and a null or empty path becomes "/".
	 */
	public S3FileCacheEntry convertToCacheEntry(NetFileInfo info) {
		S3FileCacheEntry entry = new S3FileCacheEntry();
		entry.path = info.path;
		entry.mtime = (int) (info.lastModifiedTime/1000);
		entry.isDir = info.isDirectory?1:0;
        entry.size = info.size;
        if (entry.path == null || entry.path.length() == 0) {
        	entry.path = "/";
        }
		return entry;
	}
	
	/**
	 * Returns the last path segment after dropping one trailing slash. "/bkt/dir/" gives "dir",
	 * "/bkt/a.txt" gives "a.txt", and "/" or a path without any slash gives null.
	 */
	private String getPathName(String path) {
		String name = null;

		if (path.equals("/")) {
			name = null;
		} else {
			path = removeLastChar(path);

			int index = path.lastIndexOf('/');
			if (index >= 0) {
				name = path.substring(index + 1);
			}
		}

		return name;
	}
	
	/**
	 * Converts a Bucket element from the root listing into a folder entry "/name". It returns null
	 * when isBucket is false, when there is no Name, or on any exception. If CreationDate does not
	 * parse, mtime stays 0.
	 */
	private S3FileCacheEntry getFileCacheEntry(Element elem, String basePath, boolean isBucket) {
		try {
			 if (isBucket)
			 {
				 Element bucket_name_elem = (Element)(elem.getElementsByTagName("Name").item(0));
				 if (bucket_name_elem == null)
				 {
					 return null;
				 }
				 String bucketName = bucket_name_elem.getFirstChild().getNodeValue();
				 S3FileCacheEntry entry = new S3FileCacheEntry();
				 entry.path = "/" + bucketName;
				 entry.isDir = 1;
				 Element date_elem = (Element)(elem.getElementsByTagName("CreationDate").item(0));
				 if (date_elem != null)
				 {
					 String dateStr = date_elem.getFirstChild().getNodeValue();
					 try {
						Date d = formatter.parse(dateStr);
						entry.mtime = (int) (d.getTime() / 1000);
					} catch (Exception e) {
					}
				 }
				 return entry;
			 }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Same as the four-argument form with no hash.
	 */
	@Override
	public HashMap<String, S3FileCacheEntry> listFilesInternal(
			String username, String passwd, String path)
			throws NetFsException {
		return listFilesInternal(username, passwd, path, null);
	}
	
	/**
	 * Signs value, encoded as UTF-8, with HMAC-SHA1 keyed by the secret's bytes in the platform
	 * charset, and Base64-encodes the digest. It returns null if any step throws.
	 */
	private String base64_hmac_sha1(S3UserInfo user, String value)
    {
        String base64_signature = null;
        try {
        final String type = "HmacSHA1";
            Mac mac = Mac.getInstance(type);
            SecretKeySpec secret = new SecretKeySpec(user.client_secret.getBytes(), type);
            mac.init(secret);
            byte[] digest = mac.doFinal(value.getBytes("UTF-8"));
            base64_signature = HttpUtils.base64Encode(digest);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return base64_signature;
    }
	
	/**
	 * Builds the Date header value, such as "Thu, 1 Jan 1970 00:00:00 GMT" at time 0, where (0 +
	 * 4) % 7 = 4 picks "Thu". The exact same string must be both sent and signed, so each request
	 * gets it once and uses it for both.
	 */
	private String getDateString()
	{
		Date d = new Date();
		// the weekday of the GMT date, as 1 Jan 1970 (GMT) was a Thursday
		return new StringBuilder(week[(int) ((d.getTime() / 86400000L + 4) % 7)]).append(", ").append(d.toGMTString()).toString();
	}
	
	/**
	 * Returns the text of Error/Message from an S3 error document, or null when either element is
	 * missing.
	 */
	private String getErrorMsg(Document doc)
	{
		Element error_elem = (Element)doc.getElementsByTagName("Error").item(0);
		if (error_elem != null)
		{
			Element msg_ele = (Element)error_elem.getElementsByTagName("Message").item(0);
			if (msg_ele != null)
			{
				return msg_ele.getFirstChild().getNodeValue();
			}
		}
		return null;
	}
	
	  /**
	   * Builds the string to sign as method, MD5, content type, date and resource joined by
	   * newlines, with an absent MD5 or type left as an empty line. For example, a GET of "/bkt/"
	   * at date D signs "GET\n\n\nD\n/bkt/". params, when given, are key/value pairs appended as
	   * "?k1=v1&k2=v2". Any exception yields null.
	   */
	  private String getSignString(S3UserInfo user, String Method, String date, String url, String contentMd5, String contentType, Object[] params)
	    {
	        try {
	        StringBuilder bld = new StringBuilder();
	        bld.append(Method);
	        bld.append("\n");
	        if (contentMd5 != null)
	        {
	        	bld.append(contentMd5);
	        }
	        bld.append("\n");
	        if (contentType != null)
	        {
	        	bld.append(contentType);
	        }
	        bld.append("\n");
	        bld.append(date);
	        bld.append("\n");
	        bld.append(url);
	        if (params != null){
	        	if (params.length > 0)
	        	{
	        		bld.append("?");
	        	}
	        	// Each pass consumes two array slots, so params must have an even length.
	        	for (int i = 0; i < params.length;) {
					bld.append(params[i++]);
					bld.append("=");
					bld.append(params[i++]);
					if (i < params.length)
					{
						bld.append("&");
					}
				}
	        	
	        	return base64_hmac_sha1(user, bld.toString());
	        }
	        else
	        {
	        	return base64_hmac_sha1(user, bld.toString());
	        }
	        } catch (Exception e) {
	        }
	        return null;
	    }
	 
	/**
	 * Lists one level of the tree as a map from full path to entry. At the root it lists buckets;
	 * elsewhere it lists the bucket with delimiter "/" and the rest of the path as prefix,
	 * following NextMarker across pages. It returns null for an unknown user, a failed request or
	 * any exception.
	 */
	@Override
	public HashMap<String, S3FileCacheEntry> listFilesInternal(String username,
			String passwd, String path, String inputHash)
			throws NetFsException {
		try {
			boolean isroot = path.equals("/");
			S3UserInfo userinfo = user_infos.get(username);
			if (userinfo == null)
			{
				return null;
			}
			
			HashMap<String, S3FileCacheEntry> entries = new HashMap<String, S3FileCacheEntry>();
			String marker = null;
			// At the root, marker is never set, so the loop runs once.
			do {
				String dateStr = getDateString();
				HttpGet get_req = null;
				String bucket_name = null;
				String left = null;
				if (isroot)
				{//list root 
					get_req = new HttpGet(
							new StringBuilder(userinfo.httpProtocol).append(userinfo.hostStr).append("/").toString());
				
					String signStr = getSignString(userinfo, "GET", dateStr, "/", null, null, null);
					get_req.setHeader("Date", dateStr);
					get_req.setHeader("Authorization", "AWS "+userinfo.client_id+":" + signStr);
				}
				else
				{
					Object[] param = null;
					// Splits "/photos/2020/" into bucket "photos" and rest "2020/"; "/photos"
					// gives bucket "photos" and a null rest.
					int next = path.indexOf("/", 1);
		            if (next < 0)
		            {
		            	bucket_name = path.substring(1);
		            }
		            else
		            {
		            	bucket_name = path.substring(1, next);
		            	left = path.substring(next + 1);
		            }

					// With delimiter "/", keys under the prefix that contain a further slash
					// collapse into CommonPrefixes. Listing "/photos/2020/" with prefix "2020/"
					// therefore yields subfolders like "2020/jan/" plus the files directly inside.
					if (left != null && left.length() > 0) {
						param = new Object[4];
						param[0] = "delimiter";
						param[1] = "/";
						param[2] = "prefix";
						param[3] = left;
					} else {
						param = new Object[2];
						param[0] = "delimiter";
						param[1] = "/";
					}
					// Grows the 2- or 4-slot parameter array by one pair so the next page starts
					// after the last key returned.
					if (marker != null)
					{
						param = Arrays.copyOf(param, param.length + 2);
						param[param.length - 2] = "marker";
						param[param.length - 1] = marker;
					}
					String host = new StringBuilder(bucket_name).append(".").append(userinfo.hostStr).toString();
					// The signed resource is "/bucket/" alone; the query parameters are not part
					// of it.
					String signStr = getSignString(userinfo, "GET", dateStr, "/"
							+ bucket_name + "/", null, null, null);
				
					String url = new StringBuilder(userinfo.httpProtocol).append(host)
								 .append(HttpUtils.buildGetUrl("", param))
								 .toString();
					get_req = new HttpGet(url);
				
					get_req.setHeader("Date", dateStr);
					get_req.setHeader("Authorization", "AWS "+userinfo.client_id+":" + signStr);
				}
			
				HttpClient client_cur = getNewHttpClient();
				HttpResponse resp = client_cur.execute(get_req);
				String result = HttpUtils.readResponse(resp);
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				// The body is parsed even for error statuses, so getErrorMsg can read the Error
				// element.
				Document doc = db.parse(new ByteArrayInputStream(result.getBytes()));
				doc.getDocumentElement().normalize();
				if (resp.getStatusLine().getStatusCode() < 300)
				{
					if (isroot)
					{
						try {
							// If DisplayName is missing, the exception is swallowed and
							// account_user keeps its previous value, which is null when called
							// from authenticate.
							Element accountElem = (Element)doc.getElementsByTagName("DisplayName").item(0);
							account_user = accountElem.getFirstChild().getNodeValue();
						} catch (Exception e) {
						}
					
						if (account_user == null || account_user.length() == 0)
						{
							// random.nextInt() % 1000 lies between -999 and 999, so the suffix can
							// carry a minus sign, as in "S3-17".
							account_user = "S3"+random.nextInt()%1000;
						}
						else
						{
							account_user = account_user + (random.nextInt()%1000);
						}
					
						NodeList buckets = doc.getElementsByTagName("Bucket");
						if (buckets != null)
						{
							for (int i = 0; i < buckets.getLength(); i++) {
								Element bucketElement = (Element) buckets.item(i);
								if (bucketElement == null)
								{
									continue;
								}
								S3FileCacheEntry entry = getFileCacheEntry(bucketElement, path, true);
								if (entry != null)
								{
									entries.put(entry.path, entry);
								}
							}
						}

					
					}
					else
					{
						// Each common prefix becomes a folder entry built from the bucket and the
						// full prefix, so its path keeps the trailing slash, for example
						// "/photos/2020/jan/".
						NodeList common_prefixes = doc.getElementsByTagName("CommonPrefixes");
						if (common_prefixes != null && common_prefixes.getLength() > 0)
						{
							for (int i = 0; i < common_prefixes.getLength(); i++) {
								Element prefixElement = (Element) common_prefixes.item(i);
								if (prefixElement == null)
								{
									continue;
								}
								Element prefix_elem = (Element)(prefixElement.getElementsByTagName("Prefix").item(0));
								String prefix_str = prefix_elem.getFirstChild().getNodeValue();
								if (prefix_str.equals("/"))
								{
									continue;
								}
								S3FileCacheEntry s3Entry = new S3FileCacheEntry();
								s3Entry.path = "/" + bucket_name + "/" + prefix_str;
								s3Entry.isDir = 1;
								if (s3Entry != null)
								{
									entries.put(s3Entry.path, s3Entry);
								}
							}
						}

						//OK, then the normal files
						NodeList contents = doc.getElementsByTagName("Contents");
						if (contents != null && contents.getLength() > 0)
						{
							for (int i = 0; i < contents.getLength(); i++) {
								Element contentElement = (Element) contents.item(i);
								if (contentElement == null)
								{
									continue;
								}
								Element Key_elem = (Element)(contentElement.getElementsByTagName("Key").item(0));
								Element date_elem = (Element)(contentElement.getElementsByTagName("LastModified").item(0));
								Element size_elem = (Element)(contentElement.getElementsByTagName("Size").item(0));
								if (Key_elem == null)
								{
									continue;
								}
							
								String keyStr = Key_elem.getFirstChild().getNodeValue();
								// Keys ending in "/" are folder marker objects, such as the one
								// createFile writes, and skipping them keeps a folder from listing
								// itself.
								if (keyStr.endsWith("/"))
								{
									continue;
								}
							
								S3FileCacheEntry s3Entry = new S3FileCacheEntry();
								if (date_elem != null)
								{
									String mtime = date_elem.getFirstChild().getNodeValue();
									s3Entry.mtime = (int) (formatter.parse(mtime).getTime() / 1000);
								}
								if (size_elem != null)
								{
									s3Entry.size = Long.parseLong(size_elem.getFirstChild().getNodeValue());
								}
							
								// Only the last key segment is used: key "2020/a.jpg" listed under
								// "/photos/2020/" gives "/photos/2020/a.jpg".
								int idx = keyStr.lastIndexOf("/");
								String filename = null;
								if (idx < 0)
								{
									filename = keyStr;
								}
								else
								{
									filename = keyStr.substring(idx+1);
								}
							
								s3Entry.path = path.endsWith("/")?(path + filename):(path + "/" + filename);
								s3Entry.isDir = 0;
								if (s3Entry != null)
								{
									entries.put(s3Entry.path, s3Entry);
								}
							}
						}
						// a listing comes in pages (of at most 1000 entries): go on from NextMarker while it is cut short
						Element truncated_elem = (Element)doc.getElementsByTagName("IsTruncated").item(0);
						Element next_elem = (Element)doc.getElementsByTagName("NextMarker").item(0);
						marker = (truncated_elem != null && "true".equals(truncated_elem.getTextContent()) && next_elem != null)
								? next_elem.getTextContent() : null;
					}
				
				}
				else
				{
					// A failed page discards any pages already collected and returns null.
					Log.e("EEE", "get bucket error:"+getErrorMsg(doc));
					return null;
				}
			} while (marker != null);
			return entries;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public Map<String, NetFileInfo> listFiles(String username,
			String passwd, String path, boolean forceUpdate,
			INetRefreshCallback callback, HashMap<String, Object> options) throws NetFsException {
		return listFiles(username, passwd, path, forceUpdate, callback, options, null);
	}
	
	/**
	 * Loads saved credentials on first use, while the map is empty, and converts each cache entry
	 * under the same path key.
	 */
	@Override
	public Map<String, NetFileInfo> listFiles(String username,
			String passwd, String path, boolean forceUpdate,
			INetRefreshCallback callback, HashMap<String, Object> options, String passcode) throws NetFsException {
		if (path == null) {
			return null;
		}
		
		if (user_infos.size() == 0)
		{
			loadS3UserInfos();
		}

		try {
			Map<String, S3FileCacheEntry> entries = listFilesInternal(username, passwd, path);
			if (entries == null) {
				return null;
			}

			HashMap<String, NetFileInfo> infos = new HashMap<String, NetFileInfo>();

			Iterator<String> iterator = entries.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				S3FileCacheEntry entry = entries.get(key);
				NetFileInfo info = convertToFileInfo(entry);
				if (info != null) {
					infos.put(key, info);
				}
			}

			return infos;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The root always exists; any other path exists when getFileInfo finds it.
	 */
	@Override
	public boolean exists(String username, String passwd, String path, boolean forceUpdate) throws NetFsException {
		if (path.equals("/")) {
			return true;
		}
		NetFileInfo info = getFileInfo(username, passwd, path, forceUpdate);
		if (info != null)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Maps a regional endpoint host to the LocationConstraint needed when creating a bucket there.
	 * Any host not listed gives null, and createFile then sends an empty body.
	 */
	private String getLocation(String hostaddr)
	{
		String location = null;
		if (hostaddr.equals("s3.amazonaws.com"))
		{
			//empty, when CreateBucketConfiguration is absent
		}
		else if (hostaddr.equals("s3-us-west-2.amazonaws.com"))
		{
			location = "us-west-2";
		}
		else if (hostaddr.equals("s3-us-west-1.amazonaws.com"))
		{
			location = "us-west-1";
		}
		else if (hostaddr.equals("s3-eu-west-1.amazonaws.com"))
		{
			location = "EU";
		}
		else if (hostaddr.equals("s3-ap-southeast-1.amazonaws.com"))
		{
			location = "ap-southeast-1";
		}
		else if (hostaddr.equals("s3-ap-northeast-1.amazonaws.com"))
		{
			location = "ap-northeast-1";
		}
		else if (hostaddr.equals("s3-sa-east-1.amazonaws.com"))
		{
			location = "sa-east-1";
		}
		else if (hostaddr.equals("s3-ap-southeast-2.amazonaws.com"))
		{
			location = "ap-southeast-2";
		}
		return location;
	}

	/**
	 * Three cases. A bare "/bucket" path creates the bucket. A file path writes an empty object
	 * through getFileOutputStream. A folder path PUTs a zero-length marker object whose key ends
	 * in "/".
	 */
	@Override
	public boolean createFile(String username, String passwd, String path, boolean isDirectory) throws NetFsException {
		if (path.equals("/")) {
			return true;
		}

		try {
			String bucket_name = null;
			String left = null;
			int next = path.indexOf("/", 1);
            if (next < 0)
            {
            	bucket_name = path.substring(1);
            }
            else
            {
            	bucket_name = path.substring(1, next);
            	left = path.substring(next + 1);
            }
            
            S3UserInfo userinfo = user_infos.get(username);
			if (userinfo == null)
			{
				return false;
			}

			String dateStr = getDateString();
			String signStr = null;
			HttpPut req = null;
			if (left == null || left.length() == 0)
			{
				//create bucket
				try
				{
					// The name is lower-cased, so "/Photos" creates bucket "photos"; getFileInfo
					// lower-cases bucket names the same way.
					bucket_name = bucket_name.toLowerCase();
				}
				catch (Exception e) {
				}
				// The content type signed here must match the Content-Type header set below, or
				// the signature will not match.
				signStr = getSignString(userinfo, "PUT", dateStr, "/"
						+ bucket_name + "/", null, "application/xml", null);
				String hostaddr = new StringBuilder(bucket_name).append(".").append(userinfo.hostStr).append("/").toString();
				req = new HttpPut(new StringBuilder(userinfo.httpProtocol).append(hostaddr).toString());
				req.setHeader("Content-Type", "application/xml");
				StringEntity se = null;
				String location = getLocation(userinfo.hostStr);
				if (location != null)
				{
					se = new StringEntity("<CreateBucketConfiguration xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><LocationConstraint>"+location+"</LocationConstraint></CreateBucketConfiguration>", HTTP.UTF_8);
				}
				else
				{
					se = new StringEntity("", HTTP.UTF_8);
				}
				req.setEntity(se);
			}
			else
			{
				if (!isDirectory)
				{
					// The result reflects only whether the upload stream could be opened; close
					// errors are ignored and true is returned.
					OutputStream out = getFileOutputStream(username, passwd, path, 0);
					if (out == null) {
						return false;
					}

					try {out.close();} catch (Exception e) {}
					return true;
				}
				else
				{
					// "/bkt/docs" becomes key "docs/", the same form listings treat as a folder.
					if (!left.endsWith("/"))
					{
						left = new StringBuilder(left).append("/").toString();
					}
					
					// URLEncoder escapes the slashes too, so "%2F" is turned back into "/" to keep
					// them as path separators. The same encoded key goes into both the signed
					// resource and the URL.
					signStr = getSignString(userinfo, "PUT", dateStr, "/"
							+ bucket_name + "/" + URLEncoder.encode(left).replace("%2F", "/"), null, null, null);
					
					req = new HttpPut(new StringBuilder(userinfo.httpProtocol).append(bucket_name).append(".").append(userinfo.hostStr).append("/").append(URLEncoder.encode(left).replace("%2F", "/")).toString());
				}
			}
			
			req.setHeader("Date", dateStr);
			req.setHeader("Authorization", "AWS "+userinfo.client_id+":" + signStr);
			
			HttpClient client_cur = getNewHttpClient();
			HttpResponse resp = client_cur.execute(req);
			// The response body is read out before the status is checked.
			HttpUtils.readResponse(resp);
			if (resp.getStatusLine().getStatusCode() < 300)
			{
				return true;
			}
			else
			{
				Log.e("EEE", "ceate error");
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Returns every key starting with prefix from a single listing request without a marker, so it
	 * gets at most one page. It returns null on a failed status or any exception.
	 */
	private ArrayList<String> getAllKeys(S3UserInfo userinfo, String bucket, String prefix, DocumentBuilder db)
	{
		try {
			ArrayList<String> keys = new ArrayList<String>();
			Object[] param = new Object[2];
			param[0] = "prefix";
			param[1] = prefix;
			String host = new StringBuilder(bucket).append(".").append(userinfo.hostStr).toString();
			String dateStr = getDateString();
			String signStr = getSignString(userinfo, "GET", dateStr,
					"/" + bucket + "/", null, null, null);
			
			String url = new StringBuilder(userinfo.httpProtocol).append(host)
						 .append(HttpUtils.buildGetUrl("", param))
						 .toString();
			HttpGet getReq = new HttpGet(url);
			getReq.setHeader("Date", dateStr);
			getReq.setHeader("Authorization", "AWS " + userinfo.client_id + ":" + signStr);
		
			HttpClient client_cur = getNewHttpClient();
			HttpResponse resp = client_cur.execute(getReq);
			String result = HttpUtils.readResponse(resp);
			Document doc = db.parse(new ByteArrayInputStream(result.getBytes()));
			doc.getDocumentElement().normalize();
			if (resp.getStatusLine().getStatusCode() < 300)
			{
				NodeList contents = doc.getElementsByTagName("Contents");
				if (contents != null && contents.getLength() > 0)
				{
					for (int i = 0; i < contents.getLength(); i++) {
						Element contentElement = (Element) contents.item(i);
						if (contentElement == null)
						{
							continue;
						}
						Element Key_elem = (Element)(contentElement.getElementsByTagName("Key").item(0));
						if (Key_elem == null)
						{
							continue;
						}
						
						String keyStr = Key_elem.getFirstChild().getNodeValue();
						keys.add(keyStr);
					}
				}
				
				return keys;
				
			}
			else
			{
				Log.e("EEE", "get files error:"+getErrorMsg(doc));
				return null;
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Deletes a bucket with DELETE. Otherwise it sends one multi-object delete POST: for a folder
	 * path (trailing "/") it covers every key listed under the prefix, and for a file it covers
	 * the single key.
	 */
	@Override
	public boolean deleteFile(String username,
			String passwd, String path) throws NetFsException {
		try {
			String left = null;
			String bucketName = null;
			int next = path.indexOf("/", 1);
            if (next < 0)
            {
            	bucketName = path.substring(1);
            }
            else
            {
            	bucketName = path.substring(1, next);
            	left = path.substring(next + 1);
            }

			S3UserInfo userinfo = user_infos.get(username);
			if (userinfo == null)
			{
				return false;
			}

			String dateStr = getDateString();
			HttpDelete deleteReq = null;
			HttpPost postReq = null;
			String signStr = null;
			// The parser is built once and reused by getAllKeys for each listing.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			ArrayList<String> keys = null;
			if (left == null || left.length() == 0)
			{
				String hostaddr = new StringBuilder(bucketName).append(".").append(userinfo.hostStr).append("/").toString();
				deleteReq = new HttpDelete(new StringBuilder(userinfo.httpProtocol).append(hostaddr).toString());
				signStr = getSignString(userinfo, "DELETE", dateStr, "/"
						+ bucketName + "/", null, null, null);
			}
			else
			{
				if (path.endsWith("/"))
				{
					keys = getAllKeys(userinfo, bucketName, left, db);
					if (keys == null)
					{
						return false;
					}
				}
				else
				{
					keys = new ArrayList<String>();
					keys.add(left);
				}

				// An empty key list, such as a folder prefix with no objects under it, counts as
				// failure.
				if (keys.size() <= 0)
				{
					return false;
				}
				StringBuilder bld = new StringBuilder(xmlHeader);
				bld.append("<Delete><Quiet>true</Quiet>");
				for (int i = 0; i < keys.size(); i++) {
					bld.append("<Object><Key>");
					// keys are raw object names and must be escaped inside the XML body
					bld.append(keys.get(i).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
					bld.append("</Key></Object>");
				}
				bld.append("</Delete>");

				// S3 requires Content-MD5 on a multi-object delete. It is the Base64 of the MD5 of
				// the body and is also part of the signed string.
				MessageDigest md5 = MessageDigest.getInstance("MD5");
				String base64md5 = HttpUtils.base64Encode(md5.digest(bld.toString().getBytes()));
				// The date is fetched again after the key listing so that the value signed here is
				// the one sent in the Date header below.
				dateStr = getDateString();
				// The signed resource includes the "?delete" subresource that the POST URL also
				// carries.
				signStr = getSignString(userinfo, "POST", dateStr, "/"
						+ bucketName + "/?delete", base64md5, "application/xml", null);
				
				String hostaddr = new StringBuilder(bucketName).append(".").append(userinfo.hostStr).toString();
				postReq = new HttpPost(new StringBuilder(userinfo.httpProtocol).append(hostaddr).append("?delete").toString());
				StringEntity se = new StringEntity(bld.toString(), HTTP.UTF_8);
				
				postReq.setEntity(se);
				postReq.setHeader("Content-Type", "application/xml");
				postReq.setHeader("Content-MD5", base64md5);
			}
			
			// Exactly one of the two requests was built: the DELETE for a bucket or the POST for
			// keys.
			if (deleteReq != null)
			{
				deleteReq.setHeader("Date", dateStr);
				deleteReq.setHeader("Authorization", "AWS "+userinfo.client_id+":" + signStr);
			}
			else
			{
				postReq.setHeader("Date", dateStr);
				postReq.setHeader("Authorization", "AWS "+userinfo.client_id+":" + signStr);
			}
			
			
			HttpClient client_cur = getNewHttpClient();
			HttpResponse resp = client_cur.execute(deleteReq==null?postReq:deleteReq);
			HttpUtils.readResponse(resp);
			if (resp.getStatusLine().getStatusCode() < 300)
			{
				// a folder's keys come one page (at most 1000, as many as a delete takes) at a time: delete on while keys are left
				if (postReq != null && path.endsWith("/"))
				{
					ArrayList<String> rest = getAllKeys(userinfo, bucketName, left, db);
					if (rest == null || rest.size() > 0)
					{
						// For example, 2500 keys delete as 1000, 1000 and then 500, each round
						// re-listing until nothing remains, which returns true. A re-list equal to
						// the batch just sent means nothing was removed, so it returns false
						// instead of recursing forever; a failed re-list also returns false.
						return rest != null && !rest.equals(keys) && deleteFile(username, passwd, path);
					}
				}
				return true;
			}
			else
			{
				Log.e("S3","delete, failed: "+resp.getStatusLine().getStatusCode());
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Folders are refused with a message in lastErrorString; a file is renamed by copying it and
	 * then deleting the source.
	 */
	@Override
	public boolean renameFile(String username,
			String passwd, String oldPath, String newPath) throws NetFsException {
		if (oldPath.endsWith("/"))
		{
			lastErrorString = "Directory rename in S3 is not supported";
			return false;
		}
		
		return moveFile(username, passwd, oldPath, newPath);
	}
	
	/**
	 * Copies server-side with a PUT to the destination that names the source in x-amz-copy-source.
	 * srcPath already has the "/bucket/key" form that header needs. Folder sources are refused.
	 */
	@Override
	public boolean copyFile(String username, String passwd, String srcPath, String destPath) throws NetFsException {
		if (srcPath.endsWith("/"))
		{
			lastErrorString = "Directory copy in S3 is not supported";
			return false;
		}
		
		try {
			
			String destBucket = null;
			String left = null;
			String dateStr = null;
			int next = destPath.indexOf("/", 1);
			if (next >= 0)
            {
            	destBucket = destPath.substring(1, next);
            	left = destPath.substring(next + 1);
            }
			
			// A destination without a second slash, such as "/bucket", leaves destBucket null and
			// fails.
			if (destBucket == null || destBucket.length() == 0)
			{
				Log.e("EEE", "can't get dest bucket name");
				return false;
			}

			S3UserInfo userinfo = user_infos.get(username);
			if (userinfo == null)
			{
				return false;
			}
			
			dateStr = getDateString();
			left = URLEncoder.encode(left).replace("%2F", "/");
			String headerSignStr = "x-amz-copy-source:" + URLEncoder.encode(srcPath).replace("%2F", "/");
			// The amz header is passed in the resource slot, so the signed string becomes
			// "PUT\n\n\nD\nx-amz-copy-source:/src/a.txt\n/dst/a.txt", with the header line before
			// the resource.
			String signStr = getSignString(userinfo, "PUT", dateStr, headerSignStr+"\n/" + destBucket
					+ "/" + left, null, null, null);
			
			String url = new StringBuilder(userinfo.httpProtocol).append(destBucket).append(".").append(userinfo.hostStr).append("/").append(left).toString();
			HttpPut reqput = new HttpPut(url);
			reqput.setHeader("x-amz-copy-source", URLEncoder.encode(srcPath).replace("%2F", "/"));
			reqput.setHeader("Date", dateStr);
			reqput.setHeader("Authorization", "AWS "+userinfo.client_id+":" + signStr);
			
			HttpClient client_dst = getNewHttpClient();
			HttpResponse resp2 = client_dst.execute(reqput);
			HttpUtils.readResponse(resp2);
			if (resp2.getStatusLine().getStatusCode() < 300) {
				return true;
			}
			else
			{
				Log.e("S3","copy, failed: "+resp2.getStatusLine().getStatusCode());
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Copies, then deletes the source. If the delete fails, the result is false but the copy stays
	 * in place.
	 */
	@Override
	public boolean moveFile(String username,
			String passwd, String srcPath, String destPath) throws NetFsException {
		
		if (srcPath.endsWith("/"))
		{
			lastErrorString = "Directory move in S3 is not supported";
			return false;
		}
		
		if (copyFile(username, passwd, srcPath, destPath))
		{
			return deleteFile(username, passwd, srcPath);
		}
		
		return false;
	}

	@Override
	public NetFileInfo getFileInfo(String username,
			String passwd, String path) throws NetFsException {
		return getFileInfo(username, passwd, path, false);
	}
	
	/**
	 * Stats a path with a HEAD request. The root is answered without a request. A bucket or a path
	 * with a trailing slash is reported as a folder; otherwise the size comes from Content-Length.
	 * The time comes from Last-Modified. Returns null when the path is not found or on any error.
	 */
	@Override
	public NetFileInfo getFileInfo(String username,
			String passwd, String path, boolean forceCache) throws NetFsException {
		NetFileInfo info = new NetFileInfo();
		
		info.path = path;
		info.name = getPathName(path);
		
		if (!path.equals("/")) {
			try {
				String bucketName = null;
				String left = null;
				int next = path.indexOf("/", 1);
	            if (next < 0)
	            {
	            	bucketName = path.substring(1);
	            }
	            else
	            {
	            	bucketName = path.substring(1, next);
	            	left = path.substring(next + 1);
	            }
	            
	            boolean isBucket = false;
				if (left == null || left.length() == 0)
				{
					isBucket = true;
					bucketName = bucketName.toLowerCase();
				}
				
				S3UserInfo userinfo = user_infos.get(username);
				if (userinfo == null)
				{
					return null;
				}

				String dateStr = getDateString();
				String leftStr = isBucket?null:URLEncoder.encode(left).replace("%2F", "/");
				String signStr = getSignString(userinfo, "HEAD", dateStr, "/"
						+ bucketName + (isBucket?("/"):("/"+ leftStr)), null, null, null);
				String url = new StringBuilder(userinfo.httpProtocol).append(bucketName).append(".").append(userinfo.hostStr).append(isBucket?"/":("/"+leftStr)).toString();
				HttpHead head = new HttpHead(url);
				head.setHeader("Date", dateStr);
				head.setHeader("Authorization", "AWS "+userinfo.client_id+":" + signStr);
				
				HttpClient client_dst = getNewHttpClient();
				HttpResponse resp2 = client_dst.execute(head);
				HttpUtils.readResponse(resp2);
				if (resp2.getStatusLine().getStatusCode() < 300) {
					if (isBucket || path.endsWith("/")) {
						info.isDirectory = true;
						info.size = 0;
					} else {
						info.isDirectory = false;
						try {
							Header contentHead = resp2
									.getHeaders("Content-Length")[0];
							info.size = Long.parseLong(contentHead.getValue());
						} catch (Exception e) {
						}
					}

					try {
						Header timeHead = resp2.getHeaders("Last-Modified")[0];
						// Date.parse gives milliseconds since the epoch. A missing or unparsable
						// header leaves the default value.
						info.lastModifiedTime = Date.parse(timeHead.getValue());
					} catch (Exception e) {
					}
				}
				else
				{
					Log.e("S3","head, failed: "+resp2.getStatusLine().getStatusCode());
					// A folder with no marker object fails HEAD, but it still counts as existing
					// when listing it returns any entry.
					if (path.endsWith("/") && !isBucket) {
						HashMap<String, S3FileCacheEntry> m = listFilesInternal(
								username, passwd, path);
						if (m == null || m.size() == 0) {
							return null;
						}
						info.isDirectory = true;
						return info;
					}
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return info;
	}
	
	/**
	 * A missing file reports length 0.
	 */
	@Override
	public long getFileLength(String username, String passwd, String path) throws NetFsException {
		NetFileInfo s = getFileInfo(username, passwd, path);
		return s == null ? 0 : s.size;
	}
	
	/**
	 * Opens an object for reading with a signed GET. A nonzero offset adds a Range header, so
	 * offset 100 sends "bytes=100-". It returns null on failure or when the response has no
	 * entity.
	 */
	@Override
	public InputStream getFileInputStream(String username, String passwd, String path, long offset) throws NetFsException {
		try {
			if (user_infos.size() == 0)
			{
				loadS3UserInfos();
			}
			String bucketName = null;
			String left = null;
			int next = path.indexOf("/", 1);
            if (next < 0)
            {
            	bucketName = path.substring(1);
            }
            else
            {
            	bucketName = path.substring(1, next);
            	left = path.substring(next + 1);
            }

            S3UserInfo userinfo = user_infos.get(username);
			if (userinfo == null)
			{
				return null;
			}
			
			String dateStr = getDateString();
			String signStr = getSignString(userinfo, "GET", dateStr, "/"
					+ bucketName + "/"+URLEncoder.encode(left).replace("%2F", "/"), null, null, null);
			
			HttpGet req = new HttpGet(new StringBuilder(userinfo.httpProtocol).append(bucketName).append(".").append(userinfo.hostStr).append("/").append(URLEncoder.encode(left).replace("%2F", "/")).toString());
			req.setHeader("Date", dateStr);
			req.setHeader("Authorization", "AWS "+userinfo.client_id+":" + signStr);			
			
			// Offset 0 sends no Range header and reads the whole object.
			if (offset != 0) {
				req.addHeader("Range", "bytes=" + offset + "-");
			}
			
			HttpClient client_dst = getNewHttpClient();
			HttpResponse resp2 = client_dst.execute(req);
			if (resp2.getStatusLine().getStatusCode() >= 200
					&& resp2.getStatusLine().getStatusCode() < 300) {
				HttpEntity entity = resp2.getEntity();
				BufferedInputStream stream = entity != null ? new BufferedInputStream(
						entity.getContent()) {

					@Override
					public void close() throws IOException {
						try {
							// Aborting before closing drops the connection instead of reading out
							// whatever body remains.
							req.abort();
						} catch (Exception e) {
							Log.e("S3FileSystem", "Error when HttpGet.abort()" + e);
						}
						super.close();
					}

				}
						: null;
				return stream;
			} else {
				// The error body is read out before null is returned.
				HttpUtils.readResponse(resp2);
				Log.e("S3", "getInputStream ret:"+resp2.getStatusLine().getStatusCode());
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	@Override
	public OutputStream getFileOutputStream(String username, String passwd, String path, long length) throws NetFsException {
		return getFileOutputStream(username, passwd, path, length, false);
	}
	
	/**
	 * Returns a stream the caller writes object data into. The bytes flow through a pipe into the
	 * entity of a signed PUT that a background thread sends, and the thread reports the outcome to
	 * the stream through setResult. Paths without a key after the bucket give null.
	 */
	@Override
	public OutputStream getFileOutputStream(String username, String passwd, String path, long length, boolean forceCache) throws NetFsException {
		try {
			int next = path.indexOf("/", 1);
            if (next < 0) {
                return null;
            }
            
            String bucketName = path.substring(1, next);
            String left = path.substring(next+1);
            
            if (left == null || left.length() == 0) {
            	return null;
            }
            
            S3UserInfo userinfo = user_infos.get(username);
			if (userinfo == null)
			{
				return null;
			}
			
			String dateStr = getDateString();
			String signStr = getSignString(userinfo, "PUT", dateStr, "/"
					+ bucketName + "/"+URLEncoder.encode(left).replace("%2F", "/"), null, null, null);
			
			HttpPut req = new HttpPut(new StringBuilder(userinfo.httpProtocol).append(bucketName).append(".").append(userinfo.hostStr).append("/").append(URLEncoder.encode(left).replace("%2F", "/")).toString());
			req.setHeader("Date", dateStr);
			req.setHeader("Authorization", "AWS "+userinfo.client_id+":" + signStr);
            
            final UploadOutputStream stream = new UploadOutputStream();
            
            // The pipe joins the caller's writes to the request entity the thread reads from.
            final FastPipedInputStream in = new FastPipedInputStream();
            try {
				in.connect(stream);
			} catch (IOException e1) {
				Log.e("S3", "Can't create pipe stream");
				return null;
			}
            
            // length is handed to the entity along with the pipe.
            LargeInputStreamEntity se = new LargeInputStreamEntity(in, length);
            req.setEntity(se);
			
            Thread thread = new Thread() {
            	
            	@Override
            	public void run() {
		            try {
		    			HttpClient client = getNewHttpClient();
		    			HttpResponse resp = client.execute(req);
		    			if (resp.getStatusLine().getStatusCode() < 300) {
		    				stream.setResult(true);
		    			}
		    			else
		    			{
		    				stream.setResult(false);
		    			}
		    			HttpUtils.readResponse(resp);
		    		} catch (Exception e) {
		    			try {
		    				e.printStackTrace();
		    				stream.setResult(false);
							// Closing the pipe's input after a failure stops the upload from
							// reading further data.
							in.close();
						} catch (Exception e1) {
						}
		    		}
            	}
            };
            
            // The thread and pipe are handed to the stream before the thread starts sending.
            stream.setTask(thread, in);
            thread.start();
            
            return stream;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Same as createFile for a folder: a bare "/bucket" makes a bucket, and deeper paths make a
	 * marker object.
	 */
	@Override
	public boolean mkDirs(String username, String passwd, String path) throws NetFsException {
		return createFile(username, passwd, path, true);
	}

	/**
	 * A trailing slash is taken as a folder without any request.
	 */
	@Override
	public boolean isDir(String username, String passwd, String path) throws NetFsException {
		if (path.endsWith("/")) {
			return true;
		}

		NetFileInfo s = getFileInfo(username, passwd, path);
		return s == null ? false : s.isDirectory;
	}

	@Override
	public void close() {
		
	}
	
	@Override
	public long getLeftSpaceSize(String username, String passwd, String path) throws NetFsException {
		return 0;
	}
	
	/**
	 * Verifies the credentials stored under username by listing the root, which also sets
	 * account_user. The entry under username is removed whether or not the listing works. On
	 * success, a root listing always sets account_user, so the credentials are re-stored under
	 * that name and written to the config file. Later calls must then use that name.
	 */
	@Override
	public boolean authenticate(String username, String params) throws NetFsException {
		account_user = null;
		HashMap<String, S3FileCacheEntry> entries = listFilesInternal(username, params, "/");
		S3UserInfo userinfo = user_infos.remove(username);
		if (entries == null)
		{
			return false;
		}

		if (account_user != null)
		{
			user_infos.put(account_user, userinfo);
			saveS3UserInfos();
		}
		
		
		return true;
	}

	/**
	 * A JSONObject with key, secret, host and http moves credentials in or out. An empty object is
	 * filled from the stored entry for username; a non-empty one replaces that entry in memory
	 * only, since nothing is written to the file until authenticate or delServer saves.
	 */
	@Override
	public void setPrivateContent(String username, String passwd, Object pubKey) {
		if (!(pubKey instanceof JSONObject)) {
			return;
		}
		if (user_infos.size() == 0)
		{
			loadS3UserInfos();
		}
		JSONObject params = (JSONObject) pubKey;
		if (params.size() == 0)
		{
			S3UserInfo userinfo = user_infos.get(username);
			if (userinfo != null)
			{
				params.put("key", userinfo.client_id);
				params.put("secret", userinfo.client_secret);
				params.put("host", userinfo.hostStr);
				params.put("http", userinfo.httpProtocol);
			}
		}
		else
		{
			S3UserInfo userinfo = new S3UserInfo();
			userinfo.client_id = (String) params.get("key");
			userinfo.client_secret = (String) params.get("secret");
			userinfo.hostStr = (String) params.get("host");
			userinfo.httpProtocol = (String)params.get("http");
			user_infos.put(username, userinfo);
		}
	}
	
	@Override
	public boolean getRegisterPrepareInfo(Object[] params) {
		return false;
	}
	
	@Override
	public InputStream getThumbnail(String username, String passwd, String path) throws NetFsException {
		return null;
	}
	
	@Override
	public String getOAuthLoginUrl() {
		return null;
	}
	
	/**
	 * Rebuilds the credential map from the config file, keeping lines with exactly five fields. A
	 * missing file yields an empty map. On any exception the old map is kept and false is
	 * returned.
	 */
	private boolean loadS3UserInfos(){
		boolean ret = true;
		HashMap<String, S3UserInfo> map = new HashMap<String, S3FileSystem.S3UserInfo>();
		try {
        File file = new File(private_storePath + "/" + CONFIG_FILE);
        
        if (file.exists()) {
            FileInputStream fstream = new FileInputStream(file);
            DataInputStream in = new DataInputStream(fstream);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String strLine;
            while ((strLine = br.readLine()) != null) {
            	String[] values = strLine.split(CONFIG_SPLIT);
            	if (values.length == 5)
            	{
            		String user = values[0];
            		S3UserInfo userinfo = new S3UserInfo();
            		userinfo.client_id = values[1];
            		userinfo.client_secret = values[2];
            		userinfo.hostStr = values[3];
            		userinfo.httpProtocol = values[4];
            		map.put(user, userinfo);
            	}
            }
            in.close();
        }

		user_infos = map;
	} catch (Exception e) {
		e.printStackTrace();
		ret = false;
	}
	
	return ret;
}
	
	/**
	 * Deletes the config file, then rewrites it with one CRLF-terminated line per user. It returns
	 * false if writing throws, in which case the file may be left missing or partly written.
	 */
	private boolean saveS3UserInfos()
	{
		 boolean ret = false;
		 File file= new File(private_storePath + "/" + CONFIG_FILE);
		 file.delete();
		 try{
			    FileWriter fstream = new FileWriter(file);
			    BufferedWriter out = new BufferedWriter(fstream);
			    Iterator<Map.Entry<String, S3UserInfo>> iter = user_infos.entrySet().iterator();
			    while (iter.hasNext()){
			    	Map.Entry<String, S3UserInfo> entry = iter.next();
			    	String user = entry.getKey();
			    	S3UserInfo userinfo = entry.getValue();
			    	out.write(user+
				    		CONFIG_SPLIT+
				    		userinfo.client_id+
				    		CONFIG_SPLIT+
				    		userinfo.client_secret+
				    		CONFIG_SPLIT+
				    		userinfo.hostStr+
				    		CONFIG_SPLIT+
				    		userinfo.httpProtocol+
				    		"\r\n");
			    	
			    }
			    out.flush();
			    out.close();
			    ret = true;
		 }
		 catch(Exception e){
		}
		 return ret;
	}
	
	/**
	 * Returns the name from the last root listing, whatever userpath is given.
	 */
	@Override
	public String getUserLoginName(String userpath) {
		return account_user;
	}

	@Override
	public String getLastErrorString(String username) {
		return lastErrorString;
	}

	@Override
	public boolean isPagingSupported() {
		return false;
	}

	/**
	 * Sharing is not offered: createShare returns null and removeShare returns false.
	 */
	@Override
	public String createShare(String username, String userparams, String path, HashMap<String, Object> options) throws NetFsException {
		return null;
	}
	
	@Override
	public boolean removeShare(String userpath, String userparams, String path, HashMap<String, Object> options) throws NetFsException {
		return false;
	}
}
