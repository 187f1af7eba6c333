/*
 * Wraps an Apache Commons Net FTP client as a non-visible App Inventor component that connects,
 * lists, changes, creates and deletes remote directories, deletes and renames files, and copies
 * files between the server and local paths. Connect, DownloadFile and UploadFile run on a
 * background thread and report success by posting an event to the UI thread. The other operations
 * start an AsyncTask and block the caller with get() until it returns a result. Network calls go
 * through the one shared mFTPClient, mostly inside synchronized blocks on it, and the isConnected
 * flag that Connect sets and Disconnect clears gates transfers, deletes and renames. Failures
 * surface through the form's ErrorOccurred event, each operation using its own error numbers.
 */
package cn.telralix.FTPClient;

import android.os.AsyncTask;
import android.util.Log;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.annotations.UsesLibraries;
import com.google.appinventor.components.annotations.UsesPermissions;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.util.AsynchUtil;
import com.google.appinventor.components.runtime.util.YailList;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPFile;

/**
 * FTP 客户端：FTP协议连接、上传、下载、创建、修改目录等
 */
@DesignerComponent(
   version = 1,
   versionName = "1.0",
   category = ComponentCategory.EXTENSION,
   iconName = "aiwebres/icon.png",
   nonVisible = true,
   helpUrl = "https://www.ai-platform.example/reference/extensions/FTPClient.html",
   description = "FTP 客户端：FTP协议连接、上传、下载、创建、修改目录等。<br/>需要的权限点：READ_EXTERNAL_STORAGE 和 WRITE_EXTERNAL_STORAGE。<br/>由示例工作室（https://www.ai-platform.example）开发及维护。"
)
@SimpleObject(
    external = true
)
@UsesPermissions(
    permissionNames = "android.permission.INTERNET, android.permission.READ_EXTERNAL_STORAGE, android.permission.WRITE_EXTERNAL_STORAGE"
)
@UsesLibraries(
    libraries = "commons-net-3.12.0.jar, commons-io-2.20.0.jar"
)
public class FTPClient extends AndroidNonvisibleComponent implements Component {

    private ComponentContainer container;

    private static final String TAG = "FTPClient";
    /**
     * Only Connect reports this message, as error 999, and only when the constructor's platform
     * check has failed.
     */
    private static final String PLATFORM_ERROR = "温馨提示: 此组件仅限 https://www.ai-platform.example 平台使用！访问网址，联系客服可购买无限制版本。";
    
    // 平台验证标志
    private boolean isPlatformValid = false;

    // FTP 实例
    private org.apache.commons.net.ftp.FTPClient mFTPClient;

    // 目录列表
    private String[] fileList;
    /**
     * Set only after login, binary mode and passive mode all succeed in Connect, and cleared only
     * by Disconnect. Download, upload, delete-file, delete-directory and rename check it before
     * any server command, while change, list, create and current-directory do not.
     */
    private boolean isConnected = false;
    
    /**
     * Read inside each Connect run and applied to the control connection there, so a change made
     * while connected takes effect only at the next Connect.
     */
    private String encoding = "UTF-8";
	
    /**
     * 构造函数
     */
    public FTPClient(ComponentContainer container) {
        // The form passed to the superclass becomes the inherited form field, which every event
        // dispatch, runOnUiThread call and reportError here relies on. The platform flag is
        // computed once, here, so a later change to what the check reads has no effect on this
        // instance.
        super(container.$form());
        this.container = container;
        
        // 平台验证
        isPlatformValid = checkPlatformValidity();
        
        // 初始化FTP实例
        mFTPClient = new org.apache.commons.net.ftp.FTPClient();
    }
    
    /**
     * 平台验证方法
     * 使用 YaVersion.java 文件验证
     */
    private boolean checkPlatformValidity() {
        boolean actual = false;
        // Reads the static RENDEZVOUS_SERVER field of YaVersion by reflection. A missing class or
        // field, or a value that is not a String (the cast throws), lands in the catch and yields
        // false.
        try {
            // 检查平台
            String platform = (String) Class.forName("com.google.appinventor.components.common.YaVersion")
                .getField("RENDEZVOUS_SERVER").get(null);

            // Passes only when the value is non-null and contains the expected host fragment. A
            // null value falls to the failure branch and logs "null".
            if (platform != null && platform.contains("ai-platform.example")) {
                Log.i(TAG, "平台验证通过: " + platform);
                actual = true;
            } else {
                Log.e(TAG, "平台验证失败: " + platform);
            }
            
        } catch (Exception e) {
            Log.e(TAG, "平台验证异常: " + e.getMessage(), e);
            actual = false;
        }
        return actual;
    }
    
    /**
     * Funnels every failure into the form's ErrorOccurred dispatch, passing this component, the
     * calling function's name, the fixed value 3300 and the per-operation error number. Exception
     * paths in this class use 1000–1010, login rejection uses 1100, and a missing connection
     * during a transfer uses 1108 or 1109.
     */
    protected void reportError(String functionName, int errorNumber, String message) {
        form.dispatchErrorOccurredEvent(this, functionName,
            3300, errorNumber,
            "FTPClient", message);
    }
    
    
    @SimpleProperty(
            category = PropertyCategory.BEHAVIOR,
            description = "字符集编码方式。" )
    public String Encoding() {
        return this.encoding;
    }
    @DesignerProperty(defaultValue = "UTF-8", editorType = "string")
    @SimpleProperty()
    public void Encoding(String encoding) {
        this.encoding = encoding;
    }

    @SimpleFunction(
        description = "连接到 FTP 服务器。连接完成后会触发 Connected 事件。"
    )
    public void Connect(final String host, final int port, final String username, final String password) {
        // A rejected call starts no thread, so neither Connected nor any later transfer can follow
        // from it.
        if (!isPlatformValid) {
        	reportError("Connect", 999, PLATFORM_ERROR);
            return;
        }
        
        // Connect returns at once; the caller learns the outcome only from Connected or from
        // ErrorOccurred.
        AsynchUtil.runAsynchronously(new Runnable() {
            @Override
            public void run() {
                try {
                    // Both values are in milliseconds: 30 s to open the control socket and 60 s of
                    // silence allowed on a data connection.
                    mFTPClient.setConnectTimeout(30000);
                    mFTPClient.setDataTimeout(60000);
                    // The control encoding decides how path names are sent and replies are
                    // decoded, and it is set before connect so the whole session uses it.
                    mFTPClient.setControlEncoding(encoding);
                    mFTPClient.connect(host, port);
                    
                    // A rejected login returns with error 1100 without setting isConnected and
                    // without firing Connected.
                    if (!mFTPClient.login(username, password)) {
                    	Log.w(TAG, "FTP登录失败: " + host + ":" + port);
                    	reportError("Connect", 1100, "FTP登录失败: " + host + ":" + port);
                        return;
                    }
                    // Binary type keeps transfers byte-exact instead of translating line endings.
                    // Passive mode makes the server open the data port, so later transfers need no
                    // inbound connection to the device.
                    mFTPClient.setFileType(FTP.BINARY_FILE_TYPE);
                    mFTPClient.enterLocalPassiveMode();
                    Log.i(TAG, "FTP连接成功: " + host + ":" + port);
                    isConnected = true;
                } catch (Exception e) {
                    Log.e(TAG, "FTP连接异常: " + e.getMessage(), e);
                    reportError("Connect", 1000, "连接失败: " + e.getMessage());
                    return;
                }
                
                // Reached only on success, because every failure path above returns first. The
                // event is posted to the UI thread, where App Inventor event handlers must run.
                form.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						 Connected();						
					}
                });
            }
        });
    }

    @SimpleFunction(
            description = "获取当前远程目录。"
    )
    public String GetCurrentDirectory() {
        // Blocks the calling thread until the task finishes. "-" comes back when the task catches
        // an exception or when get() itself throws.
        String currentDirectory = "-";
        try {
            currentDirectory = new AsyncGetCurrentDirectory().execute().get();
        } catch (Exception e) {
        	currentDirectory = "-";
        }
        return currentDirectory;
    }
    
    @SimpleFunction(
        description = "更改当前远程目录。例如：/public_html/my_directory。如果位于路径中，则只需输入目录名称即可。"
    )
    public boolean ChangeDirectory(String dir_path) {
        // A relative name resolves against the server's current directory, and later relative
        // paths in every other operation then resolve against the new one.
        boolean status = false;
        try {
            status = new AsyncChangeDirectory(dir_path).execute().get();
        } catch (Exception e) {
        	status = false;
        }
        return status;
    }

    @SimpleFunction(
        description = "获取指定目录下的列表（文件或子目录的列表）。"
    )
    public YailList ListDirectory(String dir_path) {
        // Returns null only if get() throws. A failure inside the task gives an empty list
        // instead, so a caller must handle both shapes.
        YailList list = null;
        try {
            list = new AsyncListDirectory(dir_path).execute().get();
        } catch (Exception e) {
            list = null;
        }
        return list;
    }
         
    @SimpleFunction(
        description = "在指定路径中创建目录。例如：/public_html/my_directory。如果位于该路径中，则只需输入目录名称即可。"
    )
    public boolean CreateDirectory(String dir_path) {
        // False covers three cases: the server refused, an exception occurred (also reported as
        // 1004), or get() threw.
        boolean status = false;
        try {
            status = new AsyncCreateDirectory(dir_path).execute().get();
        } catch (Exception e) {
            status = false;
        }
        return status;
    }    
    
    @SimpleFunction(
        description = "删除指定目录。例如：/public_html/my_directory。如果位于该路径中，则只需输入目录名称即可。"
    )
    public boolean DeleteDirectory(String dir_path) {
        // When not connected this returns false with no ErrorOccurred event, unlike an exception,
        // which also reports 1005.
        boolean status = false;
        try {
            status = new AsyncDeleteDirectory(dir_path).execute().get();
        } catch (Exception e) {
            status = false;
        }
        return status;
    }    
        
    @SimpleFunction(
        description = "删除指定文件。例如：/public_html/my_directory/my_file.txt。如果位于该路径中，则只需输入文件名称即可。"
    )
    public boolean DeleteFile(String file_Path) {
        boolean status = false;
        try {
            status = new AsyncDeleteFile(file_Path).execute().get();
        } catch (Exception e) {
            status = false;
        }
        return status;
    }    

    @SimpleFunction(
        description = "重命名文件。输入当前名称和新名称。例如：/public_html/my_directory/my_file.txt。如果位于该路径中，则只需输入文件名称即可。"
    )
    public boolean RenameFile(String current, String newName) {
        // Both arguments are server paths; a bare name resolves in the current remote directory,
        // so a new name that includes a directory moves the file there.
        boolean status = false;
        try {
            status = new AsyncRenameFile(current, newName).execute().get();
        } catch (Exception e) {
            status = false;
        }
        return status;
    }    

    @SimpleFunction(
        description = "下载文件。例如：/public_html/my_directory/my_file.txt。如果位于该路径中，则只需输入文件名称即可。目标路径可以是: /mnt/sdcard/my_file.txt。操作完成后会触发 DownloadFileFinished 事件。"
    )
    public void DownloadFile(final String srcFilePath, final String desFilePath) {
        // The isConnected check happens on the background thread, so a call made before Connect
        // finishes reports 1108 rather than waiting.
        AsynchUtil.runAsynchronously(new Runnable() {
            @Override
            public void run() {
                if (isConnected) {
                    // 发起请求
                    boolean status = false;
                    try {
                        // The local file is opened before the lock is taken, so a bad destination
                        // path throws here and reports 1008 without touching the server. An
                        // existing file at that path is truncated.
                        FileOutputStream desFileStream = new FileOutputStream(desFilePath);
                        // Locking the shared client keeps this transfer from interleaving commands
                        // with the other synchronized operations on the same control connection.
                        synchronized (mFTPClient) {
                            status = mFTPClient.retrieveFile(srcFilePath, desFileStream);
                        }
                        desFileStream.close();
                        Log.d(TAG, "下载文件操作完成: " + srcFilePath + " -> " + desFilePath + ", 状态: " + status);
                    } catch (Exception e) {
                        Log.e(TAG, "下载文件异常: " + e.getMessage(), e);
                        reportError("DownloadFile", 1008, "下载文件失败: " + e.getMessage());
                        return;
                    }

                    // retrieveFile returns false, without throwing, when the server refuses, for
                    // example for a missing remote file. That case reports 1008 with the source
                    // path instead of an exception message.
                    if (!status) {
                        reportError("DownloadFile", 1008, "下载文件失败: " + srcFilePath);
                        return;
                    }

                    // Fires only when retrieveFile succeeded.
                    form.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DownloadFileFinished(desFilePath);
                        }
                    });
                } else {
                    Log.w(TAG, "下载文件失败: FTP未连接");
                    reportError("DownloadFile", 1108, "下载文件失败: FTP未连接");
                }
            }
        });
    }

    @SimpleFunction(
        description = "上传文件。例如：/public_html/my_directory/my_file.txt。如果位于该路径中，则只需输入文件名称即可。源文件路径可以是: /mnt/sdcard/my_file.txt。操作完成后会触发 UploadFileFinished 事件。"
    )
    public void UploadFile(final String srcFilePath, final String desFileName) {
        AsynchUtil.runAsynchronously(new Runnable() {
            @Override
            public void run() {
                if (isConnected) {
                    boolean status = false;
                    try {
                        // Opening the source first means a missing local file throws and reports
                        // 1009 before any server command is sent.
                        FileInputStream srcFileStream = new FileInputStream(srcFilePath);
                        synchronized (mFTPClient) {
                            // The server resolves desFileName, so a bare name such as "a.txt" is
                            // stored in the current remote directory, and the file type set at
                            // Connect keeps the bytes unchanged.
                            status = mFTPClient.storeFile(desFileName, srcFileStream);
                        }
                        srcFileStream.close();
                        Log.d(TAG, "上传文件操作完成: " + srcFilePath + " -> " + desFileName + ", 状态: " + status);
                    } catch (Exception e) {
                        Log.e(TAG, "上传文件异常: " + e.getMessage(), e);
                        reportError("UploadFile", 1009, "上传文件失败: " + e.getMessage());
                        return;
                    }

                    if (!status) {
                        reportError("UploadFile", 1009, "上传文件失败: " + srcFilePath);
                        return;
                    }

                    // Fires only when storeFile succeeded.
                    form.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The event carries the local source path, whereas
                            // DownloadFileFinished carries the local destination path.
                            UploadFileFinished(srcFilePath);
                        }
                    });
                } else {
                    Log.w(TAG, "上传文件失败: FTP未连接");
                    reportError("UploadFile", 1109, "上传文件失败: FTP未连接");
                }
            }
        });
    }
    
    @SimpleFunction(
        description = "断开与服务器的连接。"
    )
    public boolean Disconnect() {
        boolean status = false;
        try {
            // Blocks until the logout and close finish. False means an exception occurred, either
            // in the task (reported as 1010) or in get().
            status = new AsyncDisconnect().execute().get();
        } catch (Exception e) {
            status = false;
        }
        return status;
    }    
    
    @SimpleEvent(
        description = "连接操作完成后触发此事件。"
    )
    public void Connected() {
        EventDispatcher.dispatchEvent(this, "Connected");
    }

    @SimpleEvent(
        description = "下载文件操作完成后触发此事件。"
    )
    public void DownloadFileFinished(String desFilePath) {
        EventDispatcher.dispatchEvent(this, "DownloadFileFinished", desFilePath);
    }

    @SimpleEvent(
        description = "上传文件操作完成后触发此事件。"
    )
    public void UploadFileFinished(String srcFilePath) {
        EventDispatcher.dispatchEvent(this, "UploadFileFinished", srcFilePath);
    }
    
    /**
     * Each Async* class captures its arguments in the constructor because doInBackground takes
     * none. The wrappers run it once with execute().get() and hand its return value straight to
     * the caller.
     */
    private class AsyncChangeDirectory extends AsyncTask<Void, Void, Boolean> {

        private String dir_path;

        AsyncChangeDirectory(String dir_path) {
            this.dir_path = dir_path;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                synchronized (mFTPClient) {
                    // A negative server reply, such as a missing directory, returns false with no
                    // error event; only an exception reports 1002.
                    return mFTPClient.changeWorkingDirectory(dir_path);
                }
            } catch (Exception e) {
                Log.e(TAG, "FTP更改当前远程目录异常: " + e.getMessage(), e);
                reportError("ChangeDirectory", 1002, "更改目录失败: " + e.getMessage());
                return false;
            }
        }
    }

    private class AsyncListDirectory extends AsyncTask<Void, Void, YailList> {

        private String dir_path;

        AsyncListDirectory(String dir_path) {
            this.dir_path = dir_path;
        }

        @Override
        protected YailList doInBackground(Void... params) {
            try {
                FTPFile[] ftpFiles;
                synchronized (mFTPClient) {
                    // The list is read under the lock, but labelling is done after release, since
                    // it touches only the returned array.
                    ftpFiles = mFTPClient.listFiles(dir_path);
                }
                ArrayList<String> resultList = new ArrayList<>();
                
                // Each entry is prefixed by type so the flat string list still tells kinds apart.
                // For example, a file a.txt becomes "文件: a.txt" and a folder img becomes "目录:
                // img"; links and unknown types get "其他: ".
                for (FTPFile file : ftpFiles) {
                    String name = file.getName();
                    if (file.isFile()) {
                        name = "文件: " + name;
                    } else if (file.isDirectory()) {
                        name = "目录: " + name;
                    } else {
                        name = "其他: " + name;
                    }
                    resultList.add(name);
                }
                return YailList.makeList(resultList);
            } catch (Exception e) {
                Log.e(TAG, "FTP获取目录列表异常: " + e.getMessage(), e);
                reportError("ListDir", 1003, "获取目录列表失败: " + e.getMessage());
                // Reports under the name "ListDir" rather than the block name, then returns an
                // empty list so the caller still gets a list.
                return YailList.makeEmptyList();
            }
        }
    }

    private class AsyncCreateDirectory extends AsyncTask<Void, Void, Boolean> {

        private String dir_path;

        AsyncCreateDirectory(String dir_path) {
            this.dir_path = dir_path;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                synchronized (mFTPClient) {
                    // Returns false without an error event when the server refuses, for example
                    // when the directory already exists.
                    return mFTPClient.makeDirectory(dir_path);
                }
            } catch (Exception e) {
                Log.e(TAG, "FTP创建目录异常: " + e.getMessage(), e);
                reportError("CreateDirectory", 1004, "创建目录失败: " + e.getMessage());
                return false;
            }
        }
    }

    private class AsyncGetCurrentDirectory extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            try {
                synchronized (mFTPClient) {
                    // printWorkingDirectory returns null on a negative reply, and
                    // GetCurrentDirectory passes that null through instead of mapping it to "-".
                    return mFTPClient.printWorkingDirectory();
                }
            } catch (Exception e) {
                Log.e(TAG, "FTP获取当前远程目录异常: " + e.getMessage(), e);
                reportError("GetCurrentDirectory", 1001, "获取当前目录失败: " + e.getMessage());
                return "-";
            }
        }
    }
    
    
    private class AsyncDeleteDirectory extends AsyncTask<Void, Void, Boolean> {
        private String dir_path;

        AsyncDeleteDirectory(String dir_path) {
            this.dir_path = dir_path;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean status = false;
            // When not connected, these tasks return false after only a log entry, with no
            // ErrorOccurred event.
            if (isConnected) {
                try {
                    synchronized (mFTPClient) {
                        status = mFTPClient.removeDirectory(dir_path);
                    }
                    Log.d(TAG, "删除目录操作完成: " + dir_path + ", 状态: " + status);
                } catch (Exception e) {
                    Log.e(TAG, "删除目录异常: " + e.getMessage(), e);
                    reportError("DeleteDirectory", 1005, "删除目录失败: " + e.getMessage());
                    status = false;
                }
            } else {
                Log.w(TAG, "删除目录失败: FTP未连接");
            }
            return status;
        }
    }    
    
    private class AsyncDeleteFile extends AsyncTask<Void, Void, Boolean> {
        private String file_Path;

        AsyncDeleteFile(String file_Path) {
            this.file_Path = file_Path;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean status = false;
            if (isConnected) {
                try {
                    synchronized (mFTPClient) {
                        // A bare name deletes from the current remote directory; a server refusal
                        // gives false with no error event.
                        status = mFTPClient.deleteFile(file_Path);
                    }
                    Log.d(TAG, "删除文件操作完成: " + file_Path + ", 状态: " + status);
                } catch (Exception e) {
                    Log.e(TAG, "删除文件异常: " + e.getMessage(), e);
                    reportError("DeleteFile", 1006, "删除文件失败: " + e.getMessage());
                    status = false;
                }
            } else {
                Log.w(TAG, "删除文件失败: FTP未连接");
            }
            return status;
        }
    }    
    
    private class AsyncRenameFile extends AsyncTask<Void, Void, Boolean> {
        private String current, newName;

        AsyncRenameFile(String current, String newName) {
            this.current = current;
            this.newName = newName;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean status = false;
            if (isConnected) {
                try {
                    synchronized (mFTPClient) {
                        // Rename sends the old name and then the new one, and returns true only if
                        // the server accepts both steps.
                        status = mFTPClient.rename(current, newName);
                    }
                    Log.d(TAG, "重命名文件操作完成: " + current + " -> " + newName + ", 状态: " + status);
                } catch (Exception e) {
                    Log.e(TAG, "重命名文件异常: " + e.getMessage(), e);
                    reportError("RenameFile", 1007, "重命名文件失败: " + e.getMessage());
                    status = false;
                }
            } else {
                Log.w(TAG, "重命名文件失败: FTP未连接");
            }
            return status;
        }
    }        

    private class AsyncDisconnect extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // When already disconnected this still returns true, so repeated calls succeed.
                if (isConnected) {
                    synchronized (mFTPClient) {
                        // Logout ends the session before disconnect closes the socket. If either
                        // throws, isConnected stays true and the task returns false with error
                        // 1010.
                        mFTPClient.logout();
                        mFTPClient.disconnect();
                    }
                    isConnected = false;
                    Log.i(TAG, "FTP连接已断开");
                    return true;
                }
                return true;
            } catch (Exception e) {
                Log.e(TAG, "断开连接异常: " + e.getMessage(), e);
                reportError("Disconnect", 1010, "断开连接失败: " + e.getMessage());
                return false;
            }
        }
    }
    
}
