/*
 * Declares the calls a network file system backend offers to the file manager: account setup and
 * removal, listing, file metadata, streamed reads and writes, copying, moving, deleting and
 * sharing. Many calls take a user name, a password or params string and a path. S3FileSystemTest
 * uses one order of calls: setConfigDir, then setPrivateContent with the account settings, then
 * addServer, then getUserLoginName gives the user name the later calls pass.
 */
package com.pelvorix.android.pop.netfs;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public interface INetFileSystem {

	int register(String username, String password, Object[] out) throws NetFsException;

	void setConfigDir(String store_path, String private_path);

	boolean addServer(String username, String params) throws NetFsException;

	void delServer(String username, String passwd);

	HashMap<String, ?> listFilesInternal(String username, String passwd, String path) throws NetFsException;

	HashMap<String, ?> listFilesInternal(String username, String passwd, String path, String inputHash) throws NetFsException;

	/**
	 * In S3FileSystem's tests the map is keyed by full path, with folders ending in "/", and
	 * listing for a removed account returns null.
	 */
	Map<String, NetFileInfo> listFiles(String username, String passwd, String path, boolean forceUpdate,
			INetRefreshCallback callback, HashMap<String, Object> options) throws NetFsException;

	Map<String, NetFileInfo> listFiles(String username, String passwd, String path, boolean forceUpdate,
			INetRefreshCallback callback, HashMap<String, Object> options, String passcode) throws NetFsException;

	boolean exists(String username, String passwd, String path, boolean forceUpdate) throws NetFsException;

	boolean createFile(String username, String passwd, String path, boolean isDirectory) throws NetFsException;

	boolean deleteFile(String username, String passwd, String path) throws NetFsException;

	boolean renameFile(String username, String passwd, String oldPath, String newPath) throws NetFsException;

	boolean copyFile(String username, String passwd, String srcPath, String destPath) throws NetFsException;

	boolean moveFile(String username, String passwd, String srcPath, String destPath) throws NetFsException;

	/**
	 * S3FileSystem returns null for a path that does not exist instead of throwing.
	 */
	NetFileInfo getFileInfo(String username, String passwd, String path) throws NetFsException;

	NetFileInfo getFileInfo(String username, String passwd, String path, boolean forceCache) throws NetFsException;

	/**
	 * S3FileSystem gives 0 for a missing path.
	 */
	long getFileLength(String username, String passwd, String path) throws NetFsException;

	/**
	 * The stream starts offset bytes in: "hello world" read from 6 gives "world"; S3FileSystem
	 * returns null for a missing file.
	 */
	InputStream getFileInputStream(String username, String passwd, String path, long offset) throws NetFsException;

	/**
	 * In S3FileSystem's tests an upload that fails shows up only as an IOException from close on
	 * the returned stream.
	 */
	OutputStream getFileOutputStream(String username, String passwd, String path, long length) throws NetFsException;

	OutputStream getFileOutputStream(String username, String passwd, String path, long length, boolean forceCache) throws NetFsException;

	boolean mkDirs(String username, String passwd, String path) throws NetFsException;

	boolean isDir(String username, String passwd, String path) throws NetFsException;

	void close();

	long getLeftSpaceSize(String username, String passwd, String path) throws NetFsException;

	boolean authenticate(String username, String params) throws NetFsException;

	/**
	 * S3FileSystem uses pubKey both ways: before addServer it supplies the new account's settings,
	 * and for a known user it fills the given object with the stored settings.
	 */
	void setPrivateContent(String username, String passwd, Object pubKey);

	boolean getRegisterPrepareInfo(Object[] params);

	InputStream getThumbnail(String username, String passwd, String path) throws NetFsException;

	String getOAuthLoginUrl();

	String getUserLoginName(String userpath);

	/**
	 * After a refused folder rename, copy or move, S3FileSystem keeps that call's message here for
	 * the user.
	 */
	String getLastErrorString(String username);

	boolean isPagingSupported();

	String createShare(String username, String userparams, String path, HashMap<String, Object> options) throws NetFsException;

	boolean removeShare(String userpath, String userparams, String path, HashMap<String, Object> options) throws NetFsException;
}
