/*
 * Static logging facade that sends each message to Android's Log and, when the file level allows,
 * to a log file on external storage. File output goes through a lazily started background
 * HandlerThread: entries collect in a list and are handed to its Handler only once about 128K
 * characters accumulate or an Error entry arrives. The thread appends lines through one FileWriter
 * and, each time its queue goes idle, flushes, rotates an oversized file to a .bak copy and
 * deletes an expired backup. catchLogcat runs the system logcat against the same file.
 */
package com.duowan.meow.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Logger {

    private static final boolean DBG = false;
    /**
     * Default limits: a log file over 5 MB is rotated and a backup older than 30 days is deleted;
     * both can be changed through the setters.
     */
    private static final long DMAXSIZE = 5 * 1024 * 1024;// 5M
    private static final long DBAKTIME = 30L * 24 * 3600 * 1000;// 30 天
    private static final String DBG_TAG = Logger.class.getSimpleName();
    /**
     * Created on the first file write and reset to null by stop().
     */
    private static LoggerThread thread;
    private static long lMaxSize = DMAXSIZE;
    private static long lBakTime = DBAKTIME;
    private static String deftag = "app";

    /**
     * A message goes to an output when its level is at or above that output's threshold. With the
     * file threshold at ASSERT, none of the level-checked methods write to the file; only lines
     * passed through write() reach it.
     */
    private static int intConsoleLevel = Log.VERBOSE;
    private static int intFileLevel = Log.ASSERT;
    static final int SUPPRESS = 8;
    /**
     * Replaced by init with the package name plus .log, and by setFileStore.
     */
    private static String strFileName = "app.log";

    /**
     * FOLDER is computed from external storage when this class is first used and can be replaced
     * by setFileStore.
     */
    private static class LogConst {
        static final String SUFFIX = ".log";
        static final String BAK_SUFFIX = ".bak";
        static String FOLDER = Environment.getExternalStorageDirectory().getPath() + File.separator + "duowan_logger";
    }

    /**
     * 设置默认的tag，防止方法简写时无法获取调用者信息
     * @param tag 新的默认tag
     */
    public static void setTag(String tag) {
        deftag = tag;
    }

    /**
     * 设置文件保持路径及文件名
     * @param folder 绝对路径
     * @param filename 文件名
     */
    public static void setFileStore(String folder, String filename) {
        // The .log suffix is added here, so filename is given without it; for example "app"
        // becomes app.log. An already open writer keeps writing to the previous file, because it
        // is reopened only when null.
        LogConst.FOLDER = folder;
        strFileName = filename + LogConst.SUFFIX;
    }

    public static String getFolder() {
        return LogConst.FOLDER;
    }

    /**
     * 设置日志文件最大值
     * @param MB MB数
     */
    public static void setMaxSize(int MB) {
        // Takes whole megabytes; for example 5 gives 5242880 bytes.
        lMaxSize = MB * 1024 * 1024;
    }

    /**
     * 设置日志备份保持时间 天
     * @param bak_time
     */
    public static void setBakTime_Day(int bak_time) {
        // The day and hour setters convert down to minutes and then to milliseconds: 30 days
        // becomes 720 hours, 43200 minutes, then 2592000000 ms.
        setBakTime_Hour(bak_time * 24);
    }

    /**
     * 设置日志备份保持时间 小时
     * @param bak_time
     */
    public static void setBakTime_Hour(int bak_time) {
        setBakTime_Min(bak_time * 60);
    }

    /**
     * 设置日志备份保持时间 分钟
     * @param bak_time
     */
    public static void setBakTime_Min(int bak_time) {
        lBakTime = bak_time * 60 * 1000L;
    }

    /**
     * 设置 控制台日志级别
     * @param consoleLevel 控制台日志级别，见Log.*
     */
    private static void setConsoleLevel(int consoleLevel) {
        intConsoleLevel = consoleLevel;
    }

    /**
     * 设置 写入文件日志级别
     * @param filelevel 输出日志级别，见Log.*
     */
    private static void setFilelevel(int filelevel) {
        // catchLogcat is the only caller and sets ASSERT, which keeps the level-checked methods
        // out of the file that logcat writes to.
        intFileLevel = filelevel;
    }

    /**
     * 初始化Logger模块
     * @param ctx
     */
    public static void init(Context ctx) {
        // Throws on a null context, renames the log file to the package name plus .log, and logs a
        // banner with the package name and version through i(), which reaches the console at the
        // default levels.
        if (ctx == null) {
            throw new NullPointerException("Context object needed.");
        }
        strFileName = ctx.getPackageName() + LogConst.SUFFIX;
        i("\n***==============================================***\n"//
                + "\tApplication log service run: \n"//
                + "\tpackage name:" + ctx.getPackageName() + "\n"//
                + "\tpackage version:" + getAppVersion(ctx)//
                + "\n***==============================================***\n"//
        );
    }
    /**
     * Falls back to 01.00.00 when versionName is null or empty or when the package lookup throws.
     */
    private static String getAppVersion(Context context) {
        String version;
        try {
            String versionInit = "01.00.00";
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            version = pi.versionName;
            version = (version == null || version.length() <= 0) ? versionInit : version;
        } catch (Exception e) {
            version = "01.00.00";
            return version;
        }
        return version;
    }

    /**
     * 获取函数调用
     * @return
     */
    @SuppressWarnings("boxing")
    private static String getFunctionName() {
        // Walks the current stack from the top and returns the first frame that is not native and
        // not in Thread or Logger, formatted as [ threadId: File.java:line ]. That frame is the
        // code that called the public logging method, because every frame in between belongs to
        // Logger. Returns null when no such frame is found.
        StackTraceElement[] sts = Thread.currentThread().getStackTrace();

        if (sts == null) {
            return null;
        }
        for (StackTraceElement st : sts) {
            if (st.isNativeMethod()
                    || st.getClassName().equals(Thread.class.getName())
                    || st.getClassName().equals(Logger.class.getName())
                    || st.getClassName().equals(new Throwable().getStackTrace()[1].getClass()
                    .getName())
                    ) {
                continue;
            }
            return "[ " + Thread.currentThread().getId() + ": " + st.getFileName() + ":"
                    + st.getLineNumber() + " ]";
        }
        return null;
    }

    /**
     *输出一行V日志
     * @param tag 标志
     * @param log 日志信息
     */
    public static void verbose(String tag, String log) {
        if (intConsoleLevel <= Log.VERBOSE) {
            Log.v(tag, log);
        }
        if (intFileLevel <= Log.VERBOSE) {
            String name = getFunctionName();
            writeToFile("Verbose", tag, name == null ? log : name + " - " + log);
        }
    }
    /**
     * The short forms use deftag and drop null or empty messages; the tag-taking forms other than
     * error(String, String) do not.
     */
    public static void v(String log) {
        if (!TextUtils.isEmpty(log)) {
            verbose(deftag, log);
        }
    }
    
    /**
     *输出一行D日志
     * @param tag 标志
     * @param log 日志信息
     */
    public static void debug(String tag, String log) {
        if (intConsoleLevel <= Log.DEBUG) {
            Log.d(tag, log);
        }
        if (intFileLevel <= Log.DEBUG) {
            String name = getFunctionName();
            writeToFile("Debug", tag, name == null ? log : name + " - " + log);
        }
    }
    public static void d(String log) {
        if (!TextUtils.isEmpty(log)) {
            debug(deftag, log);
        }
    }

    /**
     *输出一行I日志
     * @param tag 标志
     * @param log 日志信息
     */
    public static void info(String tag, String log) {
        if (intConsoleLevel <= Log.INFO) {
            Log.i(tag, log);
        }
        if (intFileLevel <= Log.INFO) {
            String name = getFunctionName();
            writeToFile("Info", tag, name == null ? log : name + " - " + log);
        }
    }
    public static void i(String log) {
        if (!TextUtils.isEmpty(log)) {
            info(deftag, log);
        }
    }

    /**
     *输出一行W日志
     * @param tag 标志
     * @param log 日志信息
     */
    public static void warn(String tag, String log) {
        if (intConsoleLevel <= Log.WARN) {
            Log.w(tag, log);
        }
        if (intFileLevel <= Log.WARN) {
            String name = getFunctionName();
            writeToFile("Warn", tag, name == null ? log : name + " - " + log);
        }
    }
    public static void w(String log) {
        if (!TextUtils.isEmpty(log)) {
            warn(deftag, log);
        }
    }
    /**
     * Unlike the other tag-taking methods, this one drops empty messages. An Error file entry also
     * makes the writer thread receive the whole buffer at once.
     */
    public static void error(String tag, String log) {
        if (TextUtils.isEmpty(log)) {
            return;
        }
        if (intConsoleLevel <= Log.ERROR) {
            Log.e(tag, log);
        }
        if (intFileLevel <= Log.ERROR) {
            String name = getFunctionName();
            writeToFile("Error", tag, name == null ? log : name + " - " + log);
        }
    }
    
    /**
     * 输出异常
     * @param ex
     */
    public static void error(Exception ex) {
        // Returns early when neither output accepts ERROR, which avoids the stack walk. Otherwise
        // it builds the exception text plus one [ File:line ] line per frame. File entries use the
        // level Excep, which does not match Error, so they wait in the buffer like the other
        // levels.
        if (intConsoleLevel > Log.ERROR && intFileLevel > Log.ERROR) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        String name = getFunctionName();
        StackTraceElement[] sts = ex.getStackTrace();
        if (name != null) {
            sb.append(name + " - " + ex + "\r\n");
        } else {
            sb.append(ex + "\r\n");
        }
        if (sts != null && sts.length > 0) {
            for (StackTraceElement st : sts) {
                if (st != null) {
                    sb.append("[ " + st.getFileName() + ":" + st.getLineNumber() + " ]\r\n");
                }
            }
        }
        if (intConsoleLevel <= Log.ERROR) {
            Log.e(deftag, sb.toString());
        }
        if (intFileLevel <= Log.ERROR) {
            writeToFile("Excep", deftag, sb.toString());
        }
    }
    public static void e(String log) {
        error(deftag, log);
    }
    /**
     * Starts the writer thread lazily with double-checked locking on LoggerThread.class, then
     * queues the entry.
     */
    private static void writeToFile(String level, String tag, String info) {
        Bean bean = new Bean();
        bean.level = level;
        bean.tag = tag;
        bean.info = info;
        if (thread == null) {
            synchronized (LoggerThread.class) {
                if (thread == null) {
                    thread = new LoggerThread();
                    thread.start();
                }
            }
        }
        thread.execute(bean);
    }
    /**
     * Used for logcat lines: it skips both level checks and the caller prefix, and its empty level
     * means the entry is sent only when the size limit is reached.
     */
    private static void write(String log) {
        writeToFile("", "", log);
    }

    /**
     * The Throwable forms append the stack trace text from Log.getStackTraceString to the message
     * and go through the short form of the same level.
     */
    public static void d(String log, Throwable tr) {
        d(log + "\n" + Log.getStackTraceString(tr));
    }
    public static void i(String log, Throwable tr) {
        i(log + "\n" + Log.getStackTraceString(tr));
    }
    public static void w(String log, Throwable tr) {
        w(log + "\n" + Log.getStackTraceString(tr));
    }
    public static void e(String log, Throwable tr) {
        e(log + "\n" + Log.getStackTraceString(tr));
    }
    public static void e(Throwable tr) {
        e(Log.getStackTraceString(tr));
    }

    /**
     * Background thread that owns the FileWriter. Entries collect in list under this object's
     * lock, are posted to the Handler as one message each, and are written on this thread; the
     * idle handler then flushes and checks the file size.
     */
    private static class LoggerThread extends HandlerThread implements Handler.Callback {

        private final String TAG = "LoggerThread";

        @Override
        public boolean handleMessage(Message msg) {
            // Removing before adding keeps a single registration. The idle handler also
            // unregisters itself by returning false, so it runs once each time the queue drains
            // after a write.
            Looper.myQueue().removeIdleHandler(idleHandler);
            Looper.myQueue().addIdleHandler(idleHandler);
            Bean bean = (Bean) msg.obj;
            write(bean);
            return true;
        }

        private FileWriter writer;
        private Handler handler;
        private List<Bean> list;
        /**
         * Running total of buffered info lengths in chars; reset when the list is sent.
         */
        private int bytes;

        public LoggerThread() {
            super("LoaderThread", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        }

        /**
         * Creates the Handler on first use; getLooper() waits until the started thread has its
         * looper ready, so start() must come before the first execute. Entries are sent once the
         * total reaches 128*1024 = 131072 chars or an Error entry arrives; for example, two
         * 70000-char messages trigger a send on the second (140000).
         */
        public synchronized void execute(Bean bean) {
            if (handler == null) {
                handler = new Handler(getLooper(), this);
                list = new ArrayList<Bean>();
            }
            list.add(bean);
            bytes += bean.info.length();
            if (bytes >= 1024 * 128 || "Error".equalsIgnoreCase(bean.level)) {
                executeFileOperation();
            }
        }

        /**
         * Posts every buffered entry in order as its own message and empties the buffer; it runs
         * with the lock held, from execute and from quit.
         */
        private synchronized void executeFileOperation() {
            if (list == null || list.size() == 0) {
                return;
            }
            for (Bean b : list) {
                Message msg = handler.obtainMessage(0);
                msg.obj = b;
                handler.sendMessage(msg);
            }

            list.clear();
            bytes = 0;
        }

        /**
         * Called from stop() on the caller's thread. If entries are buffered, it sends them and
         * waits on this object until the idle handler's notify, which comes after they are written
         * and flushed; it then closes the writer and stops the looper.
         */
        @Override
        public boolean quit() {
            if (list != null && list.size() != 0) {
                synchronized (this) {
                    executeFileOperation();
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            writer = null;
            Log.i(TAG, "Logger thread quit.");
            return super.quit();
        }

        /**
         * Runs on the logger thread whenever its queue empties: it flushes, rotates or prunes the
         * files through verifyFile, and wakes a quit() waiting on the thread object.
         */
        MessageQueue.IdleHandler idleHandler = new MessageQueue.IdleHandler() {

            @Override
            public boolean queueIdle() {
                try {
                    if (writer != null) {
                        writer.flush();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                verifyFile();
                // notify needs the monitor of the thread object, the same one quit() waits on.
                synchronized (LoggerThread.this) {
                    try {
                        LoggerThread.this.notify();
                    } catch (IllegalMonitorStateException e) {
                        e.printStackTrace();
                    }
                }

                // Returning false removes this idle handler; handleMessage registers it again for
                // the next message.
                return false;
            }
        };

        /**
         * Writes only while external storage is mounted; otherwise the entry is dropped. The
         * folder and file are created on first use, and the FileWriter opens in append mode, so
         * earlier content is kept.
         */
        private void write(Bean bean) {
            String level = bean.level;
            String tag = bean.tag;
            String info = bean.info;
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                if (writer == null) {
                    String rootPath = LogConst.FOLDER;
                    File root = new File(rootPath);
                    root.mkdirs();
                    String logFile = rootPath + File.separator + strFileName;
                    File file = new File(logFile);
                    try {
                        if (!file.exists()) {
                            file.createNewFile();
                        }
                        writer = new FileWriter(file, true);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Each line is the time as yyyy-MM-dd   HH:mm:ss, two spaces, then
                // level--tag:info, ended by CRLF.
                SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd   HH:mm:ss",
                        Locale.CHINA);
                String date = sDateFormat.format(new Date());
                String msg = date + "  " + level + "--" + tag + ":" + info;
                try {
                    if (writer != null) {
                        writer.append(msg);
                        writer.append("\r\n");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * One queued log entry. The file line is built in LoggerThread.write, not from toString.
     */
    private static class Bean {
        String level;
        String tag;
        String info;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("level [");
            sb.append(level);
            sb.append("] tag:[");
            sb.append(tag);
            sb.append("] msg[");
            sb.append(info);
            sb.append("]");
            return sb.toString();
        }
    }

    /**
     * Built from the current folder and name on each call, so it follows init and setFileStore.
     */
    public static final String getLogFile() {
        return LogConst.FOLDER + File.separator + strFileName;
    }

    /**
     * Blocks in quit while buffered entries are written; the next file write starts a new thread.
     */
    public static void stop() {
        if (thread != null) {
            thread.quit();
        }
        thread = null;
    }

    /**
     * 抓取logcat日志并写入日志文件
     */
    public static void catchLogcat() {
        setFilelevel(Log.ASSERT);
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Rotates or prunes the file before logcat opens it.
                verifyFile();
                try {
                    String[] running = new String[] {
                            "logcat", "-v", "process", "-v", "time", "-f", getLogFile()
                    };
                    Process logcatProcess = Runtime.getRuntime().exec(running);
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(logcatProcess.getInputStream()));

                    for (; ;) {
                        // blocks until there's log data available
                        String line = bufferedReader.readLine();
                        if (line == null) {
                            break;
                        }
                        write(line);
                    }
                    bufferedReader.close();
                    logcatProcess.destroy();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public static final String getBakLogFile() {
        return LogConst.FOLDER + File.separator + strFileName + LogConst.BAK_SUFFIX;
    }

    /*
     * 校验日志，进行备份或者删除
     */
    private static void verifyFile() {
        String logFile = Logger.getLogFile();
        String bakFolder = Logger.getLogFile() + LogConst.BAK_SUFFIX;
        File bakFile = new File(bakFolder);
        boolean timeout = Math.abs(System.currentTimeMillis() - bakFile.lastModified()) > lBakTime;
        if (timeout && bakFile.exists()) {
            bakFile.delete();
        }
        File folder = new File(LogConst.FOLDER);
        folder.mkdirs();
        File file = new File(logFile);
        long length = file.length();
        if (length > lMaxSize) {
            file.renameTo(bakFile);
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
