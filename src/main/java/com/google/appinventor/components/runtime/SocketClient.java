/*
 * Provides an invisible App Inventor component that holds one TCP client connection, sends text,
 * byte lists and whole files over it, and raises UI events for received data and connection
 * changes. Connect opens the socket on a background thread and then starts a reader thread. That
 * thread turns each chunk it reads into a MessageReceived and a BytesReceived event. Every send
 * goes through one single-thread executor, so writes leave in call order; file sending also allows
 * only one file at a time and reports progress. The flags connectionState, connecting,
 * disconnecting, sendingFile and destroyed, guarded partly by socketLock, coordinate these
 * threads. Once onDestroy or onClear sets destroyed, each event method and socketError returns
 * without touching the form.
 */
package com.google.appinventor.components.runtime;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.annotations.UsesPermissions;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.util.AsynchUtil;
import com.google.appinventor.components.runtime.util.YailList;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@DesignerComponent(version = 3,
        description = "不可见组件，提供 TCP Socket 客户端连接、文本/二进制/文件收发功能。",
        category = ComponentCategory.CONNECTIVITY,
        helpUrl = "https://docs.example/reference/components/connectivity.html#SocketClient",
        iconName = "images/socketClient.png",
        nonVisible = true)
@SimpleObject
@UsesPermissions(permissionNames = "android.permission.INTERNET")

public class SocketClient extends AndroidNonvisibleComponent implements Component, OnDestroyListener, OnClearListener {

    private static final String LOG_TAG = "SocketClient";

    /**
     * Used to post events and errors to the UI thread with runOnUiThread, and to reach the app's
     * files, cache and assets when sending files.
     */
    private final Activity activity;
    // 设计时：被序列化之后赋值
    private String serverAddress = "";
    // 设计时：被序列化之后赋值
    private String serverPort = "";
    // 设计时：被序列化之后赋值
    private int timeoutms = 2000;
    // 记录连接状态
    private volatile boolean connectionState = false;
    // 登记是否正在尝试连接中
    private volatile boolean connecting = false;
    // 登记是否正在尝试断开中
    private volatile boolean disconnecting = false;
    // 登记组件已销毁/已退出：后台线程贴出的 UI 回调、任何事件都不再调用 form，防止崩溃
    private volatile boolean destroyed;
    // 持有未建立的连接套接字：Connect 等待中若组件被销毁，onDestroy 关掉它，结果就不会再贴到界面
    private Socket pendingSocket;
    // 客户端套接字
    private volatile Socket clientSocket = null;
    // 串行化对套接字/输入流的访问，消除“刚断开又重连/页面销毁”时 read 关到别人套接字的竞态
    private final Object socketLock = new Object();
    // 登记客户端输入流：阻塞接收中断开容易崩溃
    private volatile InputStream inputStream = null;

    // 登记是否正在发送文件：发送是异步的，发第二个文件要等上一个写完
    private volatile boolean sendingFile = false;

    // 所有发送（文本/字节/文件）都排进同一个单线程队列：按调用顺序写出，互不穿插
    private final ExecutorService sendExecutor = Executors.newSingleThreadExecutor();

    /**
     * Registers for both destroy and clear, so either route ends in the same teardown in
     * onDestroy.
     */
    public SocketClient(ComponentContainer container) {
        super(container.$form());
        activity = container.$context();
        form.registerForOnDestroy(this);
        form.registerForOnClear(this);
        // Replaces the StrictMode thread policy of the thread running this constructor with one
        // that permits everything, so disk or network calls on that thread are not flagged, such
        // as opening files in SendFile.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    /**
     * Called from both the UI thread and background threads: on the main looper it runs at once,
     * otherwise it is posted. In both cases destroyed is checked only when the task actually runs,
     * so an error raised just before teardown is still dropped.
     */
    protected void socketError(final String functionName, final int errorNumber, final String message) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                // The fixed 3300 and the component name are passed with every error; errorNumber
                // is the negative code chosen at each call site.
                form.dispatchErrorOccurredEvent(SocketClient.this, functionName, 3300, errorNumber, "SocketClient", message);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            activity.runOnUiThread(task);
        }
    }

    /**
     * Runs under socketLock, so it cannot interleave with Connect's register and publish blocks.
     * Closing pendingSocket makes a connect call that is still blocked throw at once. The catch
     * blocks in Connect then post callbacks, but those callbacks see destroyed and do nothing.
     */
    @Override
    public void onDestroy() {
        // 关键：一旦销毁，后台线程的 Connected/ConnectFailed 等 UI 回调全部作废，不再访问任何组件→form
        synchronized (socketLock) {
            destroyed = true;
            if (pendingSocket != null) {
                try {
                    pendingSocket.close();
                } catch (IOException e) {
                }
                pendingSocket = null;
            }
            try {
                // closeSocketInternal takes socketLock again; Java monitors are reentrant, so this
                // nested lock does not block.
                closeSocketInternal();
            } catch (IOException e) {
                Log.w(LOG_TAG, "ERROR_CLOSE_SOCKET", e);
            }
        }
    }

    @Override
    public void onClear() {
        onDestroy();
    }

    // 统一的关停清理：先标记断开、再关输入流、最后关套接字（一把锁内完成，后台读线程拿不到半截状态）
    private void closeSocketInternal() throws IOException {
        // The order matters here. connectionState is cleared first, so the reader loop stops and
        // its IOException handler sees that the close was local and returns quietly. The fields
        // are nulled before closing, so other threads see null rather than a closed stream. An
        // IOException from closing the socket reaches the caller: Disconnect reports it, and
        // onDestroy logs it.
        synchronized (socketLock) {
            connectionState = false;
            InputStream oldInput = inputStream;
            inputStream = null;
            if (oldInput != null) {
                try {
                    oldInput.close();
                } catch (IOException e) {
                    Log.w(LOG_TAG, "ERROR_CLOSE_INPUT", e);
                }
            }
            Socket oldSocket = clientSocket;
            clientSocket = null;
            if (oldSocket != null) {
                oldSocket.close();
            }
        }
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR,
            description = "客户端将连接到的服务器的地址。")
    public String ServerAddress() {
        // Returns the text stored by the setter; it is not resolved or checked until Connect uses
        // it.
        return serverAddress;
    }

    @DesignerProperty(editorType = "string")
    @SimpleProperty
    public void ServerAddress(String address) {
        // 设计时：被序列化之后赋值
        serverAddress = address;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR,
            description = "客户端将连接到的服务器的端口。")
    public String ServerPort() {
        return serverPort;
    }

    @DesignerProperty(editorType = "string")
    @SimpleProperty
    public void ServerPort(String port) {
        // 设计时：被序列化之后赋值
        serverPort = port;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR,
            description = "服务器连接超时时间（毫秒）")
    public int TimeoutMs() {
        return timeoutms;
    }

    @DesignerProperty(defaultValue = "2000", editorType = "non_negative_integer")
    @SimpleProperty
    public void TimeoutMs(int timeout) {
        timeoutms = timeout;
    }

    @SimpleProperty(category = PropertyCategory.BEHAVIOR,
            description = "连接状态 - true = 已连接；false = 已断开连接")
    public boolean ConnectionState() {
        return connectionState;
    }

    @SimpleFunction(description = "异步尝试连接服务器，连接成功后启动线程接收数据。")
    public void Connect() {
        if (destroyed) {
            return;
        }
        if (connectionState || connecting) {
            socketError("Connect", -3, "Connect error, socket connected yet, please disconnect before reconnect !");
            return;
        }
        connecting = true;
        AsynchUtil.runAsynchronously(new Runnable() {
            @Override
            public void run() {
                try {
                    // 创建客户端套接字并异步连接
                    Socket socket = new Socket();
                    // The socket is registered under the lock only if the component is still
                    // alive, so onDestroy either sees it in pendingSocket or the task closes it
                    // itself.
                    synchronized (socketLock) {
                        if (destroyed) {
                            socket.close();
                            return;
                        }
                        // 登记为待连接：组件销毁时会关掉它，阻塞中的 connect 立即返回异常，结果不会再贴到界面
                        pendingSocket = socket;
                    }
                    // Blocks this worker for up to timeoutms. A refused connection throws
                    // ConnectException, a SocketException (error -1). A timeout throws
                    // SocketTimeoutException, which is not a SocketException (-2).
                    socket.connect(new InetSocketAddress(serverAddress, Integer.parseInt(serverPort)), timeoutms);
                    // The component may have been destroyed during the blocking connect; the check
                    // is repeated so a late success is closed instead of published.
                    synchronized (socketLock) {
                        if (destroyed) {
                            socket.close();
                            return;
                        }
                        pendingSocket = null;
                        clientSocket = socket;
                        // inputStream stays null until the reader thread opens its stream, so a
                        // close in between has no stream to close.
                        inputStream = null;
                        connectionState = true;
                    }
                    // 安全回调：贴到主线程执行，已销毁时事件方法直接返回
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Connected();
                        }
                    });

                    // 启动线程读取服务器发送的数据
                    AsynchUtil.runAsynchronously(new Runnable() {
                        @Override
                        public void run() {
                            // The buffer is reset after each read, so each event pair carries
                            // exactly one read's bytes. For example, 1500 bytes may arrive as one
                            // event with 1024 bytes and a second with 476.
                            ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
                            byte[] byteReader = new byte[1024];
                            int bytesRead;
                            try {
                                // 连接初始化完毕之后：准备输入流
                                InputStream localInput = socket.getInputStream();
                                // Published outside socketLock, so closeSocketInternal can close
                                // it to unblock the pending read.
                                inputStream = localInput;
                                // 套接字连接状态检查
                                while (connectionState && clientSocket == socket) {
                                    try {
                                        bytesRead = localInput.read(byteReader);
                                    } catch (SocketException e) {
                                        break; // 远程连接已断开（close/reset）
                                    } catch (IOException e) {
                                        break; // 读失败：退出循环，下面按连接状态收尾
                                    }
                                    // -1 means the peer shut down its sending side; the loop ends
                                    // and the cleanup below treats it as a remote close.
                                    if (bytesRead == -1) {
                                        break;
                                    }
                                    baos.write(byteReader, 0, bytesRead);
                                    List<Integer> bytesReceived = BinaryTools.toList(baos.toByteArray());
                                    // The same chunk is decoded as UTF-8 for MessageReceived. A
                                    // multi-byte character split across two reads is decoded
                                    // separately in each half.
                                    final String dataReceived = baos.toString("UTF-8");
                                    baos.reset();
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // 客户端收到消息之后：触发事件
                                            MessageReceived(dataReceived);
                                            BytesReceived(bytesReceived);
                                        }
                                    });
                                }
                                // If this socket is still the current one, the loop ended because
                                // of the peer or a read failure. The connection is then closed
                                // here and RemoteConnectionClosed is raised. After a local
                                // Disconnect, state is already cleared, so only Disconnected is
                                // raised.
                                if (connectionState && clientSocket == socket) {
                                    // 仍是当前连接却读不下去了（read 返回 -1 或读失败）：按对端关闭处理
                                    closeSocketInternal();
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            RemoteConnectionClosed();
                                        }
                                    });
                                }
                            } catch (SocketException e) {
                                Log.e(LOG_TAG, "ERROR_READ", e);
                                socketError("Connect", -4, "Connect error (read)" + e.getMessage());
                            } catch (IOException e) {
                                // A failure caused by a local close or a replacing connection is
                                // not an error, so no -5 popup appears.
                                if (!connectionState || clientSocket != socket) {
                                    // 本地 Disconnect / 重连 把连接关掉导致读失败，属于正常中断：不当作“读取错误”，避免反复弹窗
                                    return;
                                }
                                Log.e(LOG_TAG, "ERROR_READ", e);
                                socketError("Connect", -5, "Connect error (read)");
                            } catch (Exception e) {
                                // An unexpected failure marks the link as down, so the send
                                // methods refuse further writes.
                                connectionState = false;
                                Log.e(LOG_TAG, "ERROR_READ", e);
                                socketError("Connect", -6, "Connect error (read)" + e.getMessage());
                            } finally {
                                // 读线程退出收尾：只清自己这份输入流，别动到重连后的新输入流
                                synchronized (socketLock) {
                                    // Clears inputStream only while it still belongs to this
                                    // socket; a newer connection's stream is left alone.
                                    if (clientSocket == socket) {
                                        inputStream = null;
                                    }
                                }
                            }
                        }
                    });
                } catch (SocketException e) {
                    // 连接套接字创建失败，要处理“非法的IP地址会导致崩溃”
                    Log.e(LOG_TAG, "ERROR_CONNECT", e);
                    final String errorMessage = "Connect error" + e.getMessage();
                    socketError("Connect", -1, errorMessage);
                    // 安全回调：贴到主线程执行（已销毁时为空操作）
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ConnectFailed(errorMessage);
                        }
                    });
                } catch (Exception e) {
                    // Catches NumberFormatException from the port, IllegalArgumentException for a
                    // port outside 0 to 65535 or a negative timeout, unresolved hosts and
                    // timeouts. All of them become -2 plus ConnectFailed.
                    connectionState = false;
                    Log.e(LOG_TAG, "ERROR_CONNECT", e);
                    final String errorMessage = "Connect error (Socket Creation, please check Ip or hostname -> )" + e.getMessage();
                    socketError("Connect", -2, errorMessage);
                    // 安全回调：贴到主线程执行（已销毁时为空操作）
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ConnectFailed(errorMessage);
                        }
                    });
                } finally {
                    // 不论成功失败，这次连接尝试都结束了：清登记、放开连中标志
                    synchronized (socketLock) {
                        // On success pendingSocket is already null. On failure it still holds the
                        // socket, which is closed here. Resetting connecting lets Connect be
                        // called again.
                        if (pendingSocket != null) {
                            try {
                                pendingSocket.close();
                            } catch (IOException e) {
                            }
                            pendingSocket = null;
                        }
                        connecting = false;
                    }
                }
            }
        });
    }

    @SimpleFunction(description = "以文本（UTF-8）发送数据到服务器。二进制协议帧请用「发送字节数组」。")
    public void SendText(String text) {
        // Only connectionState is checked here; the write itself happens later on the send
        // executor.
        if (!connectionState) {
            socketError("SendText", -7, "Send error, socket not connected.");
        } else {
            // Encoded on the caller's thread before queueing, so the bytes are fixed at call time.
            // For example, "é" becomes two bytes.
            final byte[] dataToSend = text.getBytes(StandardCharsets.UTF_8);
            sendExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // 把数据写入输出流
                        OutputStream output = clientSocket.getOutputStream();
                        output.write(dataToSend);
                    } catch (SocketException e) {
                        Log.e(LOG_TAG, "ERROR_SEND", e);
                        socketError("SendText", -10, "Send data" + e.getMessage());
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "ERROR_UNABLE_TO_SEND_DATA", e);
                        socketError("SendText", -11, "Send data");
                    }
                }
            });
        }
    }

    @SimpleFunction(description = "向服务端发送二进制数据，参数是字节列表（0~255 的数字，负数按补码）。"
            + "例：[165, 1, 255] 发出 A5 01 FF 三个字节；文本框里输入的十六进制「A501FF」要先用二进制组件的"
            + "「十六进制转字节」转成字节列表。")
    public void SendBytes(YailList byteList) {
        if (!connectionState) {
            socketError("SendBytes", -7, "Send error, socket not connected.");
            return;
        }
        final byte[] dataToSend;
        try {
            // Parsed before queueing, so a malformed list is reported as -100 at once and nothing
            // is written.
            dataToSend = BinaryTools.parseBytes(byteList);
        } catch (IllegalArgumentException e) {
            // 格式不对：报错不发
            socketError("SendBytes", -100, "参数格式不正确：" + e.getMessage());
            return;
        }
        // Shares the executor with text and file sends, so bytes queued after a file go out only
        // after the whole file.
        sendExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    OutputStream output = clientSocket.getOutputStream();
                    output.write(dataToSend);
                } catch (SocketException e) {
                    Log.e(LOG_TAG, "ERROR_SEND_BYTES", e);
                    socketError("SendBytes", -101, "Send bytes" + e.getMessage());
                } catch (Exception e) {
                    Log.e(LOG_TAG, "ERROR_UNABLE_TO_SEND_BYTES", e);
                    socketError("SendBytes", -102, "Send bytes");
                }
            }
        });
    }

    @SimpleFunction(description = "把整个文件按原始字节直接发送到服务器（文本/图片等任意文件均可，不做任何转换）。")
    public void SendFile(String fileName) {
        // A null or blank name is rejected with -200, and FileSendFailed is raised with an empty
        // name.
        final String name = fileName == null ? "" : fileName.trim();
        if (name.isEmpty()) {
            socketError("SendFile", -200, "Send file : file name is empty.");
            FileSendFailed("", "文件名为空");
            return;
        }
        // These checks and the file opening run on the caller's thread, so their FileSendFailed
        // events are raised directly rather than posted.
        if (!connectionState || clientSocket == null) {
            socketError("SendFile", -201, "Send file : socket not connected.");
            FileSendFailed(name, "尚未连接服务器，请先连接再发送文件");
            return;
        }
        // sendingFile is cleared only in the send task's finally block, so a second file is
        // refused until the first has finished or failed.
        if (sendingFile) {
            // 上一个文件还在发：拒绝再发一个文件
            socketError("SendFile", -206, "Send file : another file is still being sent.");
            FileSendFailed(name, "上一个文件还没发送完，请在 FileSent / FileSendFailed 之后再发下一个");
            return;
        }
        // 发送前就把文件准备好：打开失败就当场报错、返回，不开始发送
        final InputStream fileInput;
        final long totalBytes;
        try {
            // A one-element array serves as an out-parameter, so the helper can return both the
            // stream and the total length.
            long[] size = new long[1];
            fileInput = openSendSource(name, size);
            totalBytes = size[0];
        } catch (Exception e) {
            Log.e(LOG_TAG, "ERROR_OPEN_FILE", e);
            socketError("SendFile", -202, "Send file : cannot read " + name + " -> " + e.getMessage());
            FileSendFailed(name, "无法读取文件：" + name + "（支持 //素材名、绝对路径，或应用目录中的相对文件名）");
            return;
        }
        // The socket is captured now, so a later reconnect cannot redirect the rest of this file
        // onto the new connection.
        final Socket socket = clientSocket;
        // Set before execute, so a second call is rejected even while the first task is still
        // waiting in the queue.
        sendingFile = true;
        sendExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    OutputStream output = socket.getOutputStream();
                    // Reads 64 KiB at a time. Each chunk is written in full before the next read.
                    byte[] byteReader = new byte[64 * 1024];
                    int bytesRead;
                    long bytesSent = 0;
                    int lastPercent = -1;
                    while ((bytesRead = fileInput.read(byteReader)) != -1) {
                        output.write(byteReader, 0, bytesRead);
                        bytesSent += bytesRead;
                        // With a total of 0 no progress events fire, and only FileSent reports the
                        // result.
                        if (totalBytes > 0) {
                            // Truncating integer percent. With 200000 total bytes, chunks end at
                            // 65536, 131072, 196608 and 200000, giving 32, 65, 98 and 100: four
                            // progress events.
                            int percent = (int) ((100 * bytesSent) / totalBytes);
                            if (percent != lastPercent) {
                                lastPercent = percent;
                                final long done = bytesSent;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        FileSendProgress(name, done, totalBytes);
                                    }
                                });
                            }
                        }
                    }
                    // Flushed before FileSent is posted, so the event follows the last write
                    // handed to the stream.
                    output.flush();
                    final long sent = bytesSent;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FileSent(name, sent);
                        }
                    });
                } catch (Exception e) {
                    Log.e(LOG_TAG, "ERROR_SEND_FILE", e);
                    // Exceptions without a message, such as a NullPointerException, get a generic
                    // text, so the event never shows "null".
                    final String detail = e.getMessage() == null ? "连接中断或写入失败" : e.getMessage();
                    socketError("SendFile", -203, "Send file : " + detail);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FileSendFailed(name, "文件发送失败：" + detail);
                        }
                    });
                } finally {
                    // Runs on every outcome. The input is closed even on failure, and the next
                    // SendFile is allowed.
                    sendingFile = false;
                    try {
                        fileInput.close();
                    } catch (IOException e) {
                    }
                }
            }
        });
    }

    // 打开待发送文件的输入流，并把总字节数写进 size[0]（供发送线程算进度）。
    // 规则：
    //   1) // 前缀：打包在应用里的素材。
    //   2) 相对文件名：依次在外部 files、内部 files、缓存目录下查找。
    //   3) 绝对路径：原样打开。
    //   4) 都找不到：最后当素材名再试一次，仍不中就抛出。
    private InputStream openSendSource(String name, long[] size) throws IOException {
        // Two leading slashes select a packaged asset. For example, "//logo.png" opens asset
        // "logo.png".
        if (name.startsWith("//")) {
            return openAssetStream(name.substring(2), size);
        }
        java.io.File file = new java.io.File(name);
        if (!file.isAbsolute()) {
            // 相对名：依次在 app 的外部 files、内部 files、缓存目录下找
            java.io.File[] roots = {activity.getExternalFilesDir(null), activity.getFilesDir(),
                    activity.getCacheDir()};
            // getExternalFilesDir can return null when shared storage is unavailable; such roots
            // are skipped, and the first root holding a regular file wins.
            for (java.io.File root : roots) {
                if (root != null) {
                    java.io.File candidate = new java.io.File(root, name);
                    if (candidate.isFile()) {
                        file = candidate;
                        break;
                    }
                }
            }
        }
        // Only regular files count, so a directory with that name falls through to the asset
        // lookup.
        if (file.isFile()) {
            size[0] = file.length();
            return new java.io.FileInputStream(file);
        }
        // Reached for absolute or relative names not found on disk. For example, "data.bin"
        // missing from all three roots is tried as asset "data.bin", and an IOException here
        // reaches SendFile as -202.
        return openAssetStream(name, size);
    }

    // 运行时 asset：优先按声明长度流式读取；取不到长度则拷贝到应用缓存临时文件再读。
    private InputStream openAssetStream(String asset, long[] size) throws IOException {
        AssetFileDescriptor afd = null;
        try {
            // openFd throws IOException for assets stored compressed; the catch below then falls
            // back to a cache copy.
            afd = activity.getAssets().openFd(asset);
            long length = afd.getDeclaredLength();
            // A negative declared length means unknown, so the descriptor's full length is used
            // instead.
            if (length < 0) {
                length = afd.getLength();
            }
            // The descriptor is not closed here because the returned stream reads through it.
            // Closing that stream later in SendFile ends the read.
            if (length > 0) {
                size[0] = length;
                return afd.createInputStream();
            }
            // A zero-length asset is closed and copied to the cache, which yields a size of 0 and
            // therefore no progress events.
            afd.close();
        } catch (IOException e) {
            // 压缩存储的素材打不开 fd：降级拷缓存。fd 用完要关
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException ignore) {
                }
            }
        }
        java.io.File cacheCopy = copyAssetToCache(asset);
        size[0] = cacheCopy.length();
        return new java.io.FileInputStream(cacheCopy);
    }

    private java.io.File copyAssetToCache(String asset) throws IOException {
        // Throws if the asset is missing. The cache file is only created after this open succeeds.
        InputStream in = activity.getAssets().open(asset);
        // Only the last path segment is kept. For example, "img/a.png" becomes "sendfile_a.png" in
        // the cache, so assets with the same base name overwrite each other's copy.
        java.io.File outFile = new java.io.File(activity.getCacheDir(), "sendfile_" + new java.io.File(asset).getName());
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(outFile);
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            out.flush();
        } finally {
            try {
                in.close();
            } catch (IOException ignore) {
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignore) {
                }
            }
        }
        return outFile;
    }


    @SimpleFunction(description = "断开与服务器的连接。")
    public void Disconnect() {
        // && binds tighter than ||, so this rejects when either there is no connection and no
        // socket, or another Disconnect is already running.
        if (!connectionState && clientSocket == null || disconnecting) {
            socketError("Disconnect", -15, "Socket not connected, can't disconnect.");
            return;
        }
        // Set on the caller's thread before the worker starts, so repeated taps are refused with
        // -15 until the close finishes.
        disconnecting = true;
        AsynchUtil.runAsynchronously(new Runnable() {
            @Override
            public void run() {
                try {
                    // 清理并关闭本地套接字，并确认关闭
                    closeSocketInternal();
                    // 安全回调（已销毁时为空操作）
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Disconnected();
                        }
                    });
                } catch (SocketException e) {
                    // 注意异常处理方法，退出时直接关闭APP不报错
                    if (e.getMessage().indexOf("ENOTCONN") == -1) {
                        Log.e(LOG_TAG, "ERROR_CONNECT", e);
                        socketError("Disconnect", -12, "Disconnect" + e.getMessage());
                    }
                } catch (IOException e) {
                    Log.e(LOG_TAG, "ERROR_CONNECT", e);
                    socketError("Disconnect", -13, "Disconnect" + e.getMessage());
                } catch (Exception e) {
                    Log.e(LOG_TAG, "ERROR_CONNECT", e);
                    socketError("Disconnect", -14, "Disconnect" + e.getMessage());
                } finally {
                    // Cleared on every outcome, so Disconnect can be called again afterwards.
                    disconnecting = false; // 放开断开标志
                }
            }
        });
    }

    @SimpleEvent(description = "当后台接收线程读取到服务端数据后触发，数据按 UTF-8 转成文本。"
            + "要原始字节请用「收到字节时」。")
    public void MessageReceived(String message) {
        if (destroyed) {
            return;
        }
        EventDispatcher.dispatchEvent(this, "MessageReceived", message);
    }

    @SimpleEvent(description = "当后台接收线程读取到服务端数据后触发，「字节列表」为这次收到的原始字节"
            + "（0~255 的数字），例：设备发来 A5 01 FF 得到 [165, 1, 255]，用二进制组件的"
            + "「字节转十六进制」可显示成「A5 01 FF」。与「收到消息时」同时触发。"
            + "一帧数据可能分几次到达，也可能几帧一起到达，需要时先接到一个全局列表里再按帧头和长度拆。")
    public void BytesReceived(List<Integer> byteList) {
        if (destroyed) {
            return;
        }
        EventDispatcher.dispatchEvent(this, "BytesReceived", byteList);
    }

    @SimpleEvent(description = "当异步连接成功建立后触发，表示当前可以安全开始发送数据。")
    public void Connected() {
        if (destroyed) {
            return;
        }
        EventDispatcher.dispatchEvent(this, "Connected");
    }

    @SimpleEvent(description = "当异步连接失败时触发，message 参数会给出失败原因。")
    public void ConnectFailed(String message) {
        if (destroyed) {
            return;
        }
        EventDispatcher.dispatchEvent(this, "ConnectFailed", message);
    }

    @SimpleEvent(description = "当本地主动调用 Disconnect 并成功释放连接资源后触发。")
    public void Disconnected() {
        if (destroyed) {
            return;
        }
        EventDispatcher.dispatchEvent(this, "Disconnected");
    }

    @SimpleEvent(description = "当远端主动关闭连接或连接在接收过程中被远端中断时触发。")
    public void RemoteConnectionClosed() {
        if (destroyed) {
            return;
        }
        EventDispatcher.dispatchEvent(this, "RemoteConnectionClosed");
    }

    @SimpleEvent(description = "文件发送过程中周期性触发（按百分比推进，最多约 100 次），bytesSent 为已发送字节数，totalBytes 为总字节数。")
    public void FileSendProgress(String fileName, long bytesSent, long totalBytes) {
        if (destroyed) {
            return;
        }
        EventDispatcher.dispatchEvent(this, "FileSendProgress", fileName, bytesSent, totalBytes);
    }

    @SimpleEvent(description = "文件全部发送完成后触发；需要在文件后追加结束符等协议内容的，可在本事件中继续调用「发送文本」。")
    public void FileSent(String fileName, long bytesSent) {
        if (destroyed) {
            return;
        }
        EventDispatcher.dispatchEvent(this, "FileSent", fileName, bytesSent);
    }

    @SimpleEvent(description = "文件发送失败时触发（未连接、文件不存在、连接中断等），message 给出失败原因。")
    public void FileSendFailed(String fileName, String message) {
        if (destroyed) {
            return;
        }
        EventDispatcher.dispatchEvent(this, "FileSendFailed", fileName, message);
    }

}
