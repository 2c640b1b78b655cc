/*
 * Runs S3FileSystem against a local S3Proxy backed by a jclouds filesystem blob store, so tests
 * can seed and inspect objects directly through store while calling the file system as the file
 * manager does. The server and the bucket "files" are set up once per class, while addAccount
 * gives every test a fresh config folder and a saved account. Because the bucket is shared, the
 * tests keep to separate key prefixes or separate buckets.
 */
package com.pelvorix.android.pop.netfs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.domain.Blob;
import org.json.simple.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each job of S3FileSystem, called as the file manager calls it, against S3Proxy on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class S3FileSystemTest {

	/**
	 * The proxy accepts only this pair, checked with AWS V2 signatures; any other secret makes
	 * addServer fail.
	 */
	private static final String KEY = "test-access-key";
	private static final String SECRET = "test-secret-key";

	private static BlobStoreContext context;
	private static BlobStore store;
	private static S3Proxy proxy;

	/**
	 * Holds the blob store's data for the whole class; each bucket is a folder under it.
	 */
	@ClassRule
	public static TemporaryFolder storeDir = new TemporaryFolder();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File configDir;
	private S3FileSystem fs;
	private String user;

	@BeforeClass
	public static void startServer() throws Exception {
		Properties storeSettings = new Properties();
		storeSettings.setProperty("jclouds.filesystem.basedir", storeDir.getRoot().getPath());
		context = ContextBuilder.newBuilder("filesystem").credentials("identity", "credential")
				.overrides(storeSettings).build(BlobStoreContext.class);
		store = context.getBlobStore();
		// Port 0 lets the system pick a free port, read back later through proxy.getPort.
		proxy = S3Proxy.builder().blobStore(store).endpoint(URI.create("http://127.0.0.1:0"))
				.awsAuthentication(AuthenticationType.AWS_V2, KEY, SECRET).virtualHost("localhost").build();
		proxy.start();
		// Tests must not start before the proxy reports STARTED, or their first requests could be
		// refused.
		while (!"STARTED".equals(proxy.getState())) {
			Thread.sleep(10);
		}
		// Bucket "files" is shared by all tests and never emptied between them.
		store.createContainerInLocation(null, "files");
	}

	@AfterClass
	public static void stopServer() throws Exception {
		proxy.stop();
		context.close();
	}

	/**
	 * The settings S3FileSystem stores for an account: key, secret, host with the proxy's port,
	 * and the URL scheme prefix.
	 */
	private static JSONObject account(String secret) {
		JSONObject params = new JSONObject();
		params.put("key", KEY);
		params.put("secret", secret);
		params.put("host", "localhost:" + proxy.getPort());
		params.put("http", "http://");
		return params;
	}

	/**
	 * The first directory is the store path and the second is where S3.cfg is written; a new
	 * instance on an existing folder picks up the account saved there.
	 */
	private S3FileSystem newFileSystem(File dir) {
		S3FileSystem s3 = new S3FileSystem();
		s3.setConfigDir(tmp.getRoot().getPath(), dir.getPath());
		return s3;
	}

	/**
	 * The account is given as "new account" and added with an empty params string; the real user
	 * name is only known afterwards from getUserLoginName.
	 */
	@Before
	public void addAccount() throws Exception {
		configDir = tmp.newFolder();
		fs = newFileSystem(configDir);
		fs.setPrivateContent("new account", null, account(SECRET));
		assertTrue(fs.addServer("new account", ""));
		user = fs.getUserLoginName(null);
	}

	/**
	 * Writes straight into the blob store, bypassing S3FileSystem, to seed objects a test then
	 * reads through it.
	 */
	private static void put(String key, String content) {
		store.putBlob("files", store.blobBuilder(key).payload(content.getBytes(StandardCharsets.UTF_8)).build());
	}

	/**
	 * Returns null for a missing object so tests can tell it apart from an empty one.
	 */
	private static String content(String bucket, String key) throws IOException {
		Blob blob = store.getBlob(bucket, key);
		if (blob == null) {
			return null;
		}
		try (InputStream in = blob.getPayload().openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private String config() throws IOException {
		return new String(Files.readAllBytes(new File(configDir, "S3.cfg").toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * forceUpdate true, with no callback and no options.
	 */
	private Map<String, NetFileInfo> list(S3FileSystem s3, String path) throws NetFsException {
		return s3.listFiles(user, "", path, true, null, null);
	}

	@Test
	public void addServerSavesTheAccountOnlyWhenTheServerAcceptsIt() throws Exception {
		assertNotNull(user);
		// S3.cfg holds one line per account: user, key, secret and host joined by "#####".
		assertTrue(config().startsWith(user + "#####" + KEY + "#####" + SECRET + "#####localhost:"));

		File otherDir = tmp.newFolder();
		S3FileSystem other = newFileSystem(otherDir);
		other.setPrivateContent("bad account", null, account("wrong-secret"));
		// A rejected account must leave no S3.cfg behind.
		assertFalse(other.addServer("bad account", ""));
		assertFalse(new File(otherDir, "S3.cfg").exists());
	}

	@Test
	public void setPrivateContentReadsTheSettingsBack() {
		JSONObject params = new JSONObject();
		fs.setPrivateContent(user, null, params);
		// An empty JSONObject comes back filled with exactly the settings saved by addAccount.
		assertEquals(account(SECRET), params);
	}

	@Test
	public void accountSurvivesRestartUntilDeleted() throws Exception {
		put("restart.txt", "kept");
		S3FileSystem restarted = newFileSystem(configDir);
		assertTrue(list(restarted, "/files").containsKey("/files/restart.txt"));

		restarted.delServer(user, "");
		assertFalse(config().contains(user));
		// After delServer the account is gone from S3.cfg, so a new instance lists nothing and
		// returns null.
		assertNull(list(newFileSystem(configDir), "/files"));
	}

	@Test
	public void listFilesGivesBucketsFilesAndFolders() throws Exception {
		put("my list/a.txt", "abc");
		put("my list/sub/b.txt", "b");
		long now = System.currentTimeMillis();

		// The root lists buckets, keyed "/" plus the bucket name.
		NetFileInfo bucket = list(fs, "/").get("/files");
		assertTrue(bucket.isDirectory);
		assertEquals("files", bucket.name);

		// Folders come from shared key prefixes and are keyed with a trailing "/".
		assertTrue(list(fs, "/files").get("/files/my list/").isDirectory);

		Map<String, NetFileInfo> folder = list(fs, "/files/my list/");
		// Only direct children are listed: a.txt and sub/ make 2, while sub/b.txt stays inside
		// sub/.
		assertEquals(2, folder.size());
		NetFileInfo file = folder.get("/files/my list/a.txt");
		assertEquals("a.txt", file.name);
		assertEquals(3, file.size);
		assertFalse(file.isDirectory);
		// lastModifiedTime must be in milliseconds near the current time, within one minute.
		assertTrue(Math.abs(file.lastModifiedTime - now) < 60000);
		assertTrue(folder.get("/files/my list/sub/").isDirectory);

		// S3 returns at most 1000 keys per listing page, so 1000 keys plus huge.bin make 1001
		// entries that need more than one page.
		for (int i = 0; i < 1000; i++) {
			put(String.format("many/%04d.txt", i), "");
		}
		// Written straight into the bucket's folder and extended by setLength, so the 2 GiB object
		// exists without sending its bytes through the proxy.
		try (RandomAccessFile huge = new RandomAccessFile(new File(storeDir.getRoot(), "files/many/huge.bin"), "rw")) {
			huge.setLength(1L << 31);
		}
		Map<String, NetFileInfo> many = list(fs, "/files/many/");
		assertEquals(1001, many.size());
		// 1L << 31 is 2147483648, one more than Integer.MAX_VALUE, so the size must be read as a
		// long.
		assertEquals(1L << 31, many.get("/files/many/huge.bin").size);
	}

	@Test
	public void fileInfoOfFileFolderBucketAndMissingPath() throws Exception {
		put("info/f.bin", "12345");

		NetFileInfo file = fs.getFileInfo(user, "", "/files/info/f.bin");
		assertFalse(file.isDirectory);
		assertEquals(5, file.size);
		assertTrue(file.lastModifiedTime > 0);
		assertTrue(fs.exists(user, "", "/files/info/f.bin", true));
		assertFalse(fs.isDir(user, "", "/files/info/f.bin"));
		assertEquals(5, fs.getFileLength(user, "", "/files/info/f.bin"));

		// info/ has no marker object, yet counts as a folder because keys lie under it.
		assertTrue(fs.getFileInfo(user, "", "/files/info/").isDirectory);
		assertTrue(fs.getFileInfo(user, "", "/files").isDirectory);
		assertTrue(fs.isDir(user, "", "/files"));

		assertNull(fs.getFileInfo(user, "", "/files/info/none"));
		// A prefix with no keys under it is not a folder either.
		assertNull(fs.getFileInfo(user, "", "/files/nothing/"));
		assertFalse(fs.exists(user, "", "/files/info/none", true));
		assertFalse(fs.isDir(user, "", "/files/info/none"));
		assertEquals(0, fs.getFileLength(user, "", "/files/info/none"));
	}

	@Test
	public void downloadGivesTheFileFromTheOffset() throws Exception {
		put("dl/d.txt", "hello world");
		try (InputStream in = fs.getFileInputStream(user, "", "/files/dl/d.txt", 0)) {
			assertEquals("hello world", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		// Offset 6 skips "hello " so only "world" is read.
		try (InputStream in = fs.getFileInputStream(user, "", "/files/dl/d.txt", 6)) {
			assertEquals("world", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		assertNull(fs.getFileInputStream(user, "", "/files/dl/none.txt", 0));
	}

	@Test
	public void uploadStoresTheWrittenBytes() throws Exception {
		// i * 7 wraps mod 256, giving varied bytes, so a shifted or dropped byte fails
		// assertArrayEquals.
		byte[] data = new byte[200000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 7);
		}
		OutputStream out = fs.getFileOutputStream(user, "", "/files/up/my file.bin", data.length);
		out.write(data);
		// The blob is checked only after close returns, since errors surface at close.
		out.close();
		try (InputStream in = store.getBlob("files", "up/my file.bin").getPayload().openStream()) {
			assertArrayEquals(data, in.readAllBytes());
		}

		// A non-folder createFile makes a zero-byte object.
		assertTrue(fs.createFile(user, "", "/files/up/empty.txt", false));
		assertEquals("", content("files", "up/empty.txt"));
	}

	@Test
	public void closingAFailedUploadThrows() throws Exception {
		// Bucket "missing" does not exist; write still succeeds and the failure only appears at
		// close.
		OutputStream out = fs.getFileOutputStream(user, "", "/missing/x.txt", 3);
		out.write("abc".getBytes(StandardCharsets.UTF_8));
		try {
			out.close();
			fail("the upload into a missing bucket was taken as done");
		} catch (IOException expected) {
		}
	}

	@Test
	public void createBucketAndFolder() throws Exception {
		// A path with one segment names a bucket, so this creates bucket "made".
		assertTrue(fs.createFile(user, "", "/made", true));
		assertTrue(store.containerExists("made"));

		// A folder is a zero-byte marker object whose key ends in "/".
		assertTrue(fs.mkDirs(user, "", "/files/newdir/"));
		assertTrue(store.blobExists("files", "newdir/"));
	}

	@Test
	public void deleteFileFolderAndEmptyBucket() throws Exception {
		put("del/f.txt", "f");
		put("del/dir/a.txt", "a");
		put("del/dir/sub/b.txt", "b");

		assertTrue(fs.deleteFile(user, "", "/files/del/f.txt"));
		assertFalse(store.blobExists("files", "del/f.txt"));

		// Deleting a folder removes every key under the prefix, nested ones included.
		assertTrue(fs.deleteFile(user, "", "/files/del/dir/"));
		assertFalse(store.blobExists("files", "del/dir/a.txt"));
		assertFalse(store.blobExists("files", "del/dir/sub/b.txt"));
		// Nothing is left under the prefix, so a second delete returns false.
		assertFalse(fs.deleteFile(user, "", "/files/del/dir/"));

		// Keys 0000 to 1000 make 1001, more than one 1000-key page, so deleting must go past the
		// first batch; 1000.txt is the last key.
		for (int i = 0; i <= 1000; i++) {
			put(String.format("del/many/%04d.txt", i), "");
		}
		assertTrue(fs.deleteFile(user, "", "/files/del/many/"));
		assertFalse(store.blobExists("files", "del/many/1000.txt"));

		store.createContainerInLocation(null, "empty");
		// A one-segment path deletes the bucket itself.
		assertTrue(fs.deleteFile(user, "", "/empty"));
		assertFalse(store.containerExists("empty"));
	}

	@Test
	public void copyMoveAndRenameFiles() throws Exception {
		put("cp/src.txt", "data");

		assertTrue(fs.copyFile(user, "", "/files/cp/src.txt", "/files/cp/copy.txt"));
		assertEquals("data", content("files", "cp/src.txt"));
		assertEquals("data", content("files", "cp/copy.txt"));

		assertTrue(fs.moveFile(user, "", "/files/cp/copy.txt", "/files/cp/moved.txt"));
		assertFalse(store.blobExists("files", "cp/copy.txt"));
		assertEquals("data", content("files", "cp/moved.txt"));

		assertTrue(fs.renameFile(user, "", "/files/cp/moved.txt", "/files/cp/renamed.txt"));
		assertFalse(store.blobExists("files", "cp/moved.txt"));
		assertEquals("data", content("files", "cp/renamed.txt"));
	}

	@Test
	public void folderCannotBeRenamedCopiedOrMoved() throws Exception {
		// Folder paths are refused with false, and each refusal leaves its own message in
		// getLastErrorString.
		assertFalse(fs.renameFile(user, "", "/files/cp/", "/files/cp2/"));
		assertEquals("Directory rename in S3 is not supported", fs.getLastErrorString(user));
		assertFalse(fs.copyFile(user, "", "/files/cp/", "/files/cp2/"));
		assertEquals("Directory copy in S3 is not supported", fs.getLastErrorString(user));
		assertFalse(fs.moveFile(user, "", "/files/cp/", "/files/cp2/"));
		assertEquals("Directory move in S3 is not supported", fs.getLastErrorString(user));
	}
}
