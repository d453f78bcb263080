/*
 * Wraps an input stream so that each read, end of stream, read error and close is also reported to
 * a list of ByteSink listeners. Each read method and close split a fixed 64-bit key into narrower
 * int, short, char or byte arguments. The matching notify method rebuilds that key and passes it,
 * with a constant, to dynamically linked call sites. Those sites return a boolean flag, an
 * iterator for the listeners and each next listener. When the flag is true, only the first
 * listener is told of an event and the read paths do not return early. Every call site is linked
 * lazily on first use and cached by slot in the static LinkCell table, which all instances share;
 * link failures are cached as well.
 */
package fuck_you;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * 可监听读取事件的输入流装饰器。
 */
public class ListenerInputStream extends StreamWrapper {
    /** 监听器列表 */
    private final List listeners = new ArrayList();

    /** 初始化监听输入流。 */
    public ListenerInputStream(InputStream in) {
        super(in);
    }

    /** 添加数据监听器。 */
    public void addListener(ByteSink listener) {
        // ArrayList keeps duplicates, so a sink added twice appears twice in the list.
        listeners.add(listener);
    }

    /** 删除数据监听器。 */
    public void removeListener(ByteSink listener) {
        // ArrayList.remove drops only the first element equal to the argument and returns quietly
        // when the sink is absent.
        listeners.remove(listener);
    }

    /** 通过动态调用点处理监听器列表。 */
    public void notifyOpened() {
        // Hands the listener list and two constants to the call site in slot 0. The linked target
        // decides what happens, and anything it throws reaches the caller through
        // rethrowUnchecked.
        siteOpened(listeners, 2173699022164027567L, 56530464218686L);
    }

    /**
     * 读取单个字节并转发监听事件。
     *
     * @return 读取的字节或-1
     */
    @Override
    public int read() {
        // Each read call uses this fixed value, and three XORs derive separate keys for the byte,
        // error and end notifications.
        long key = 128210237001797L;
        // 由密钥拆分出各通知方法所需的参数
        long byteKey = key ^ 0x47739879306L;
        // byteKey is cut into bits 32-63, bits 8-31 and bits 0-7, the exact layout notifyByte puts
        // back together. Changing the split here without changing the rebuild there yields a
        // different key.
        int byteKeyHigh = (int) (byteKey >>> 32);
        int byteKeyMid = (int) (byteKey << 32 >>> 40);
        int byteKeyLow = (int) (byteKey << 56 >>> 56);
        long errorKey = key ^ 0xe3f88f01bb5L;
        // errorKey is cut into bits 32-63, 16-31 and 0-15. The low part is passed as a short, so
        // values of 0x8000 and above arrive negative and notifyError masks them back.
        int errorKeyHigh = (int) (errorKey >>> 32);
        int errorKeyMid = (int) (errorKey << 32 >>> 48);
        int errorKeyLow = (int) (errorKey << 48 >>> 48);
        long endKey = key ^ 0x6684743932f0L;
        // endKey is cut into bits 48-63 and 32-47, both passed as char, and bits 0-31 passed as
        // int, matching the rebuild in notifyEnd.
        int endKeyHigh = (int) (endKey >>> 48);
        int endKeyMid = (int) (endKey << 16 >>> 48);
        int endKeyLow = (int) (endKey << 32 >>> 32);
        // v must be initialised because the try may not assign it. After a caught IOException it
        // stays 0.
        int v = 0;
        // The flag comes from call site slot 2 and is fetched before the underlying read, so it
        // cannot depend on what the read returns.
        boolean notified = siteFlagRead(1183600859514368336L, key);
        IOException ie = null;
        // The IOException is caught and passed to listeners through propagate, then rethrown to
        // the caller if no listener threw it.
        try {
            // super.read can throw IOException, which this override does not declare, so the
            // exception is caught and held instead of propagating.
            v = super.read();
        } catch (IOException e) {
            ie = e;
        }
        if (ie != null) {
            notifyError(ie, errorKeyHigh, errorKeyMid, (short)errorKeyLow);
            // When the flag is false the call ends by rethrowing the error. When it is true, the
            // end-of-stream and byte checks still run with v at 0.
            if (!notified) {
                // Throws the original IOException object even though read() declares no checked
                // exception, so callers can receive it despite the signature.
                throw LinkCell.rethrowUnchecked(ie);
            }
        }
        if (v == -1) {
            notifyEnd((char)endKeyHigh, (char)endKeyMid, endKeyLow);
            if (!notified) {
                return v;
            }
        }
        // v is the byte value; the other three arguments only rebuild the key.
        notifyByte(v, byteKeyHigh, byteKeyMid, (byte)byteKeyLow);
        return v;
    }

    /**
     * 读取数组并转发监听事件。
     *
     * @param b 接收字节的缓冲区
     * @return 读取的长度或-1
     */
    @Override
    public int read(byte[] b) {
        // The same scheme as read(), with a data key in place of the byte key.
        long key = 54339920856951L;
        // 由密钥拆分出各通知方法所需的参数
        long dataKey = key ^ 0x49c63e1a02d9L;
        // dataKey is split into its upper 56 bits as a long and its low 8 bits as a byte, which
        // notifyData rejoins. For example, 0x123456FF becomes 0x123456 and (byte)0xFF, that is -1,
        // and is rebuilt as 0x123456FF.
        long dataKeyHigh = dataKey >>> 8;
        int dataKeyLow = (int) (dataKey << 56 >>> 56);
        long errorKey = key ^ 0x4bcf32fc0c87L;
        int errorKeyHigh = (int) (errorKey >>> 32);
        int errorKeyMid = (int) (errorKey << 32 >>> 48);
        int errorKeyLow = (int) (errorKey << 48 >>> 48);
        long endKey = key ^ 0x2374ce3525c2L;
        int endKeyHigh = (int) (endKey >>> 48);
        int endKeyMid = (int) (endKey << 16 >>> 48);
        int endKeyLow = (int) (endKey << 32 >>> 32);
        int n = 0;
        // Flag from call site slot 3, read before the buffer is filled.
        boolean notified = siteFlagReadArr(531067712332326498L, key);
        IOException ie = null;
        try {
            // n must be initialised for the same reason as v in read(); after a caught IOException
            // it stays 0.
            n = super.read(b);
        } catch (IOException e) {
            ie = e;
        }
        if (ie != null) {
            notifyError(ie, errorKeyHigh, errorKeyMid, (short)errorKeyLow);
            if (!notified) {
                throw LinkCell.rethrowUnchecked(ie);
            }
        }
        if (n == -1) {
            notifyEnd((char)endKeyHigh, (char)endKeyMid, endKeyLow);
            if (!notified) {
                return n;
            }
        }
        // Returns here with no data notification when n is 0 (for example an empty buffer), when
        // the flag let a -1 fall through, or when the flag let an error through with n still 0. So
        // listeners never receive an empty range.
        if (n <= 0) {
            return n;
        }
        // Forwards the range from index 0 for n bytes. The caller's array itself is handed on, so
        // whatever a listener keeps refers to the same buffer that later reads overwrite.
        notifyData(b, dataKeyHigh, (byte)dataKeyLow, 0, n);
        return n;
    }

    /**
     * 读取指定长度的数据并转发监听事件。
     *
     * @param b   接收字节的缓冲区
     * @param off 缓冲区偏移
     * @param len 期望的字节数量
     * @return 读取的长度或-1
     */
    @Override
    public int read(byte[] b, int off, int len) {
        // The same key scheme as read(byte[]), with its own constants.
        long key = 53250669180805L;
        // 由密钥拆分出各通知方法所需的参数
        long dataKey = key ^ 0x48c3a28c722bL;
        long dataKeyHigh = dataKey >>> 8;
        int dataKeyLow = (int) (dataKey << 56 >>> 56);
        long errorKey = key ^ 0x4acaae6a7c75L;
        int errorKeyHigh = (int) (errorKey >>> 32);
        int errorKeyMid = (int) (errorKey << 32 >>> 48);
        int errorKeyLow = (int) (errorKey << 48 >>> 48);
        long endKey = key ^ 0x227152a35530L;
        int endKeyHigh = (int) (endKey >>> 48);
        int endKeyMid = (int) (endKey << 16 >>> 48);
        int endKeyLow = (int) (endKey << 32 >>> 32);
        int n = 0;
        // Flag from call site slot 4.
        boolean notified = siteFlagReadRange(8623472174132958864L, key);
        IOException ie = null;
        try {
            n = super.read(b, off, len);
        } catch (IOException e) {
            ie = e;
        }
        if (ie != null) {
            notifyError(ie, errorKeyHigh, errorKeyMid, (short)errorKeyLow);
            if (!notified) {
                throw LinkCell.rethrowUnchecked(ie);
            }
        }
        if (n == -1) {
            notifyEnd((char)endKeyHigh, (char)endKeyMid, endKeyLow);
            if (!notified) {
                return n;
            }
        }
        if (n <= 0) {
            return n;
        }
        // Forwards exactly the range this read filled: n bytes starting at off.
        notifyData(b, dataKeyHigh, (byte)dataKeyLow, off, n);
        return n;
    }

    /**
     * 通知监听器读取到字节数据。
     */
    protected void notifyData(byte[] buf, long keyHigh, byte keyLow, int pos, int length) {
        // 还原调用点密钥
        long key = keyHigh << 8 | (long)keyLow << 56 >>> 56;
        // Flag from slot 5. When it is true, the loop stops after the first listener has received
        // the bytes.
        boolean notified = siteFlagData(398553738499155131L, key);
        // Getting the iterator, testing hasNext and fetching next all go through linked call sites
        // (slots 6, 7 and 8), each given the rebuilt key and its own constant.
        Iterator i = siteIteratorData(getListeners(), 397531429666124045L, key);
        while (siteHasNextData(i, 411814750700114396L, key)) {
            // The cast requires every element returned to be a ByteSink; any other object raises
            // ClassCastException here.
            ByteSink l = (ByteSink)siteNextData(i, 412507284197081328L, key);
            // A runtime exception from writeBytes leaves the loop, so listeners after it are not
            // told.
            l.writeBytes(buf, pos, length);
            if (notified) {
                break;
            }
        }
    }

    /**
     * 通知监听器流已结束。
     */
    protected void notifyEnd(char keyHigh, char keyMid, int keyLow) {
        // 还原调用点密钥
        long key = (long)keyHigh << 48 | (long)keyMid << 48 >>> 16 | (long)keyLow << 32 >>> 32;
        // In the rebuild above, keyMid is placed at bits 32-47 and keyLow's int sign extension is
        // dropped. For example, 0, 0x1234 and 0x56789ABC give 0x1234_5678_9ABC.
        boolean notified = siteFlagEnd(2494035632142828448L, key);
        // Iteration for end-of-stream uses slots 10, 11 and 12; the flag comes from slot 9.
        Iterator i = siteIteratorEnd(getListeners(), 2494776526036424214L, key);
        while (siteHasNextEnd(i, 2498483938386785991L, key)) {
            ByteSink l = (ByteSink)siteNextEnd(i, 2495820487523510251L, key);
            // Listeners are told only that the stream ended; no data is passed.
            l.endOfStream();
            if (notified) {
                break;
            }
        }
    }

    /**
     * 通知监听器读取了单个字节。
     */
    protected void notifyByte(int value, int keyHigh, int keyMid, byte keyLow) {
        // 还原调用点密钥
        long key = (long)keyHigh << 32 | (long)keyMid << 40 >>> 32 | (long)keyLow << 56 >>> 56;
        // In the rebuild above, keyMid keeps its low 24 bits at bits 8-31 and keyLow is masked
        // back to 0-255.
        boolean notified = siteFlagByte(-8977087192678210986L, key);
        // Iteration for single bytes uses slots 14, 15 and 16; the flag comes from slot 13.
        Iterator i = siteIteratorByte(getListeners(), -8977546546692425760L, key);
        while (siteHasNextByte(i, -8981858721048127695L, key)) {
            ByteSink l = (ByteSink)siteNextByte(i, -8983399837000694243L, key);
            // Passes the int returned by super.read unchanged, not a byte, so listeners see it in
            // the int form read() produced.
            l.writeByte(value);
            if (notified) {
                break;
            }
        }
    }

    /**
     * 通知监听器流读取异常。
     */
    protected void notifyError(IOException ie, int keyHigh, int keyMid, short keyLow) {
        // 还原调用点密钥
        long key = (long)keyHigh << 32 | (long)keyMid << 48 >>> 32 | (long)keyLow << 48 >>> 48;
        // In the rebuild above, keyMid's low 16 bits go to bits 16-31 and keyLow's short sign
        // extension is removed. For example, -25924 becomes 0x9ABC.
        boolean notified = siteFlagError(853978081935977189L, key);
        // Iteration for errors uses slots 18, 19 and 20; the flag comes from slot 17.
        Iterator i = siteIteratorError(getListeners(), 854086010922565459L, key);
        while (siteHasNextError(i, 858231894730940290L, key)) {
            ByteSink l = (ByteSink)siteNextError(i, 857802934819360430L, key);
            // Every listener reached receives the same IOException instance.
            l.propagate(ie);
            if (notified) {
                break;
            }
        }
    }

    /**
     * 通知监听器包装的输入流已关闭。
     */
    protected void notifyClosed(int keyHigh, char keyMid, int keyLow) {
        // 还原调用点密钥
        long key = (long)keyHigh << 32 | (long)keyMid << 48 >>> 32 | (long)keyLow << 48 >>> 48;
        // The key layout matches notifyError. keyMid is a char and already unsigned; keyLow is an
        // int and is masked to its low 16 bits.
        boolean notified = siteFlagClosed(7984535976090472434L, key);
        // Iteration for close uses slots 22, 23 and 24; the flag comes from slot 21.
        Iterator i = siteIteratorClosed(getListeners(), 7984151046846618180L, key);
        while (siteHasNextClosed(i, 7997892645800737429L, key)) {
            ByteSink l = (ByteSink)siteNextClosed(i, 7994085711429135289L, key);
            // finish is called only from close, after the wrapped stream closed without an
            // IOException.
            l.finish();
            if (notified) {
                break;
            }
        }
    }

    /**
     * Returns the field itself, not a copy. Every notify method reads the listeners through this
     * method, so a subclass override changes who is notified, while notifyOpened still passes the
     * field directly.
     */
    protected List getListeners() {
        return this.listeners;
    }

    /**
     * 关闭输入流并通知监听器。
     */
    @Override
    public void close() {
        // Fixed key for close. The two XORs derive keys for the error and close notifications.
        long key = 87795130450638L;
        // 由密钥拆分出各通知方法所需的参数
        long errorKey = key ^ 0x357da8c2493eL;
        // The same bit split as the error key in read(): bits 32-63, 16-31 and 0-15.
        int errorKeyHigh = (int) (errorKey >>> 32);
        int errorKeyMid = (int) (errorKey << 32 >>> 48);
        int errorKeyLow = (int) (errorKey << 48 >>> 48);
        long closeKey = key ^ 0xdd44322c29L;
        // closeKey is split into bits 32-63, 16-31 and 0-15. The middle part is passed as a char,
        // which is already unsigned, and notifyClosed masks the low int to 16 bits.
        int closeKeyHigh = (int) (closeKey >>> 32);
        int closeKeyMid = (int) (closeKey << 32 >>> 48);
        int closeKeyLow = (int) (closeKey << 48 >>> 48);
        // Flag from slot 25, fetched before the wrapped stream is closed.
        boolean notified = siteFlagClose(4821039594311066587L, key);
        IOException ie = null;
        try {
            // Unlike the read methods, a failure here is never rethrown. It only reaches listeners
            // through notifyError, so close() itself reports no IOException to its caller.
            super.close();
        } catch (IOException e) {
            ie = e;
        }
        if (ie == null) {
            // After a successful close, listeners get finish, and when the flag is false the
            // method returns at once.
            notifyClosed(closeKeyHigh, (char)closeKeyMid, closeKeyLow);
            if (!notified) {
                return;
            }
        }
        // When the wrapped close failed, its IOException is handed to every listener reached.
        notifyError(ie, errorKeyHigh, errorKeyMid, (short)errorKeyLow);
    }

    /**
     * 将输入流的多余字节读空。
     */
    public void drain() {
        // The one 8192-byte buffer is reused. Each chunk goes through read(byte[]), so listeners
        // still get data and end notifications while draining. The loop stops when read returns -1
        // or throws.
        byte[] buf = new byte[8192];
        while (read(buf) != -1){
        }
    }

    /**
     * Resolves slot 0 once. A cached cell is reused; otherwise the site is bootstrapped with the
     * name "k" and type (List,long,long)void and then stored. If linking throws LinkageError, that
     * error is cached instead and get() rethrows it on this call and every later one, so a failed
     * link is never retried.
     */
    private static void siteOpened(List arg0, long arg1, long arg2) {
        MethodHandle target;
        LinkCell cell = LinkCell.cells.get(0);
        if (cell != null) {
            target = ((CallSite)cell.get()).getTarget();
        } else {
            LinkCell linked;
            try {
                linked = LinkCell.store(0, LinkCell.linkSite(bootstrapHandle(), MethodHandles.lookup(), "k", openedType()), null);
            } catch (LinkageError error) {
                linked = LinkCell.store(0, null, error);
            }
            target = ((CallSite)linked.get()).getTarget();
        }
        try {
            // invokeExact requires the call's static type to equal the target's type exactly, here
            // (List,long,long)void. Changing an argument type here without changing openedType
            // makes it throw WrongMethodTypeException.
            target.invokeExact(arg0, arg1, arg2);
        } catch (Throwable thrown) {
            // rethrowUnchecked throws the original throwable, checked ones included. The throw here
            // only satisfies Java's definite-return rules.
            throw LinkCell.rethrowUnchecked(thrown);
        }
    }

    /**
     * Slot 1 caches the bootstrap MethodHandle itself rather than a CallSite. All 25 call-site
     * slots share it, so the reflective lookup happens at most once unless threads race on the
     * first call.
     */
    private static MethodHandle bootstrapHandle() {
        MethodHandle handle;
        LinkCell cell = LinkCell.cells.get(1);
        if (cell != null) {
            handle = (MethodHandle)cell.get();
        } else {
            LinkCell linked;
            try {
                // The bootstrap is looked up as a static method named a on DynamicLinker, with the
                // type from bootstrapMethodType.
                linked = LinkCell.store(1, MethodHandles.lookup().findStatic(DynamicLinker.class, "a", bootstrapMethodType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the matching LinkageError so they can
                // be cached and rethrown like link errors.
                linked = LinkCell.store(1, null, LinkCell.toLinkageError(error));
            } catch (LinkageError error) {
                linked = LinkCell.store(1, null, error);
            }
            handle = (MethodHandle)linked.get();
        }
        return handle;
    }

    /**
     * The usual bootstrap shape: a Lookup, a name and a MethodType go in and a CallSite comes out.
     * findStatic fails if DynamicLinker.a is declared with any other type.
     */
    private static MethodType bootstrapMethodType() {
        Class[] params = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, params);
    }

    /**
     * Call type for slot 0: takes the listener list and two longs and returns nothing.
     */
    private static MethodType openedType() {
        Class[] params = new Class[]{List.class, Long.TYPE, Long.TYPE};
        return MethodType.methodType(Void.TYPE, params);
    }

    /**
     * The same link-once pattern as siteOpened, for slot 2 with the name "â" and type
     * (long,long)boolean. The other siteFlag methods differ only in their slot.
     */
    private static boolean siteFlagRead(long arg0, long arg1) {
        MethodHandle target;
        LinkCell cell = LinkCell.cells.get(2);
        if (cell != null) {
            target = ((CallSite)cell.get()).getTarget();
        } else {
            LinkCell linked;
            try {
                linked = LinkCell.store(2, LinkCell.linkSite(bootstrapHandle(), MethodHandles.lookup(), "â", flagType()), null);
            } catch (LinkageError error) {
                linked = LinkCell.store(2, null, error);
            }
            target = ((CallSite)linked.get()).getTarget();
        }
        try {
            // The (boolean) cast is part of the exact call type. Without it, invokeExact would be
            // typed as returning Object and fail against flagType.
            return (boolean)target.invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw LinkCell.rethrowUnchecked(thrown);
        }
    }

    /**
     * Flag type shared by slots 2, 3, 4, 5, 9, 13, 17, 21 and 25.
     */
    private static MethodType flagType() {
        Class[] params = new Class[]{Long.TYPE, Long.TYPE};
        return MethodType.methodType(Boolean.TYPE, params);
    }

    /**
     * Slot 3, used only by read(byte[]).
     */
    private static boolean siteFlagReadArr(long arg0, long arg1) {
        MethodHandle target;
        LinkCell cell = LinkCell.cells.get(3);
        if (cell != null) {
            target = ((CallSite)cell.get()).getTarget();
        } else {
            LinkCell linked;
            try {
                linked = LinkCell.store(3, LinkCell.linkSite(bootstrapHandle(), MethodHandles.lookup(), "â", flagType()), null);
            } catch (LinkageError error) {
                linked = LinkCell.store(3, null, error);
            }
            target = ((CallSite)linked.get()).getTarget();
        }
        try {
            return (boolean)target.invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw LinkCell.rethrowUnchecked(thrown);
        }
    }

    /**
     * Slot 4, used only by read(byte[], int, int).
     */
    private static boolean siteFlagReadRange(long arg0, long arg1) {
        MethodHandle target;
        LinkCell cell = LinkCell.cells.get(4);
        if (cell != null) {
            target = ((CallSite)cell.get()).getTarget();
        } else {
            LinkCell linked;
            try {
                linked = LinkCell.store(4, LinkCell.linkSite(bootstrapHandle(), MethodHandles.lookup(), "â", flagType()), null);
            } catch (LinkageError error) {
                linked = LinkCell.store(4, null, error);
            }
            target = ((CallSite)linked.get()).getTarget();
        }
        try {
            return (boolean)target.invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw LinkCell.rethrowUnchecked(thrown);
        }
    }

    /**
     * Slot 5, used only by notifyData.
     */
    private static boolean siteFlagData(long arg0, long arg1) {
        MethodHandle target;
        LinkCell cell = LinkCell.cells.get(5);
        if (cell != null) {
            target = ((CallSite)cell.get()).getTarget();
        } else {
            LinkCell linked;
            try {
                linked = LinkCell.store(5, LinkCell.linkSite(bootstrapHandle(), MethodHandles.lookup(), "â", flagType()), null);
            } catch (LinkageError error) {
                linked = LinkCell.store(5, null, error);
            }
            target = ((CallSite)linked.get()).getTarget();
        }
        try {
            return (boolean)target.invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw LinkCell.rethrowUnchecked(thrown);
        }
    }

    /**
     * Iterator site for notifyData: slot 6, name "k", type (List,long,long)Iterator.
     */
    private static Iterator siteIteratorData(List arg0, long arg1, long arg2) {
        MethodHandle target;
        LinkCell cell = LinkCell.cells.get(6);
        if (cell != null) {
            target = ((CallSite)cell.get()).getTarget();
        } else {
            LinkCell linked;
            try {
                linked = LinkCell.store(6, LinkCell.linkSite(bootstrapHandle(), MethodHandles.lookup(), "k", iteratorType()), null);
            } catch (LinkageError error) {
                linked = LinkCell.store(6, null, error);
            }
            target = ((CallSite)linked.get()).getTarget();
        }
        try {
            return (Iterator)target.invokeExact(arg0, arg1, arg2);
        } catch (Throwable thrown) {
            throw LinkCell.rethrowUnchecked(thrown);
        }
    }

    /**
     * Iterator type shared by slots 6, 10, 14, 18 and 22.
     */
    private static MethodType iteratorType() {
        Class[] params = new Class[]{List.class, Long.TYPE, Long.TYPE};
        return MethodType.methodType(Iterator.class, params);
    }

    /**
     * hasNext site for notifyData, slot 7. A false result ends the notify loop.
     */
    private static boolean siteHasNextData(Iterator arg0, long arg1, long arg2) {
        MethodHandle target;
        LinkCell cell = LinkCell.cells.get(7);
        if (cell != null) {
            target = ((CallSite)cell.get()).getTarget();
        } else {
            LinkCell linked;
            try {
                linked = LinkCell.store(7, LinkCell.linkSite(bootstrapHandle(), MethodHandles.lookup(), "k", hasNextType()), null);
            } catch (LinkageError error) {
                linked = LinkCell.store(7, null, error);
            }
            target = ((CallSite)linked.get()).getTarget();
        }
        try {
            return (boolean)target.invokeExact(arg0, arg1, arg2);
        } catch (Throwable thrown) {
            throw LinkCell.rethrowUnchecked(thrown);
        }
    }

    /**
     * hasNext type shared by slots 7, 11, 15, 19 and 23.
     */
    private static MethodType hasNextType() {
        Class[] params = new Class[]{Iterator.class, Long.TYPE, Long.TYPE};
        return MethodType.methodType(Boolean.TYPE, params);
    }

    /**
     * next site for notifyData, slot 8.
     */
    private static Object siteNextData(Iterator arg0, long arg1, long arg2) {
        MethodHandle target;
        LinkCell cell = LinkCell.cells.get(8);
        if (cell != null) {
            target = ((CallSite)cell.get()).getTarget();
        } else {
            LinkCell linked;
            try {
                linked = LinkCell.store(8, LinkCell.linkSite(bootstrapHandle(), MethodHandles.lookup(), "k", nextType()), null);
            } catch (LinkageError error) {
                linked = LinkCell.store(8, null, error);
            }
            target = ((CallSite)linked.get()).getTarget();
        }
        try {
            // The (Object) cast keeps the call type equal to nextType. The cast to ByteSink is
            // left to the caller.
            return (Object)target.invokeExact(arg0, arg1, arg2);
        } catch (Throwable thrown) {
            throw LinkCell.rethrowUnchecked(thrown);
        }
    }

    /**
     * next type shared by slots 8, 12, 16, 20 and 24.
     */
    private static MethodType nextType() {
        Class[] params = new Class[]{Iterator.class, Long.TYPE, Long.TYPE};
        return MethodType.methodType(Object.class, params);
    }

    /**
     * Slot 9, the flag for notifyEnd.
     */
    private static boolean siteFlagEnd(long arg0, long arg1) {
        MethodHandle target;
        LinkCell cell = LinkCell.cells.get(9);
        if (cell != null) {
            target = ((CallSite)cell.get()).getTarget();
        } else {
            LinkCell linked;
            try {
                linked = LinkCell.store(9, LinkCell.linkSite(bootstrapHandle(), MethodHandles.lookup(), "â", flagType()), null);
            } catch (LinkageError error) {
                linked = LinkCell.store(9, null, error);
            }
            target = ((CallSite)linked.get()).getTarget();
        }
        try {
            return (boolean)target.invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw LinkCell.rethrowUnchecked(thrown);
        }
    }

    /**
     * Slot 10, the iterator for notifyEnd.
     */
    private static Iterator siteIteratorEnd(List arg0, long arg1, long arg2) {
        MethodHandle target;
        LinkCell cell = LinkCell.cells.get(10);
        if (cell != null) {
            target = ((CallSite)cell.get()).getTarget();
        } else {
            LinkCell linked;
            try {
                linked = LinkCell.store(10, LinkCell.linkSite(bootstrapHandle(), MethodHandles.lookup(), "k", iteratorType()), null);
            } catch (LinkageError error) {
                linked = LinkCell.store(10, null, error);
            }
            target = ((CallSite)linked.get()).getTarget();
        }
        try {
            return (Iterator)target.invokeExact(arg0, arg1, arg2);
        } catch (Throwable thrown) {
            throw LinkCell.rethrowUnchecked(thrown);
        }
    }

    /**
     * Slot 11, hasNext for notifyEnd.
     */
    private static boolean siteHasNextEnd(Iterator arg0, long arg1, long arg2) {
        MethodHandle target;
        LinkCell cell = LinkCell.cells.get(11);
        if (cell != null) {
            target = ((CallSite)cell.get()).getTarget();
        } else {
            LinkCell linked;
            try {
                linked = LinkCell.store(11, LinkCell.linkSite(bootstrapHandle(), MethodHandles.lookup(), "k", hasNextType()), null);
            } catch (LinkageError error) {
                linked = LinkCell.store(11, null, error);
            }
            target = ((CallSite)linked.get()).getTarget();
        }
        try {
            return (boolean)target.invokeExact(arg0, arg1, arg2);
        } catch (Throwable thrown) {
            throw LinkCell.rethrowUnchecked(thrown);
        }
    }

    /**
     * Slot 12, next for notifyEnd.
     */
    private static Object siteNextEnd(Iterator arg0, long arg1, long arg2) {
        MethodHandle target;
        LinkCell cell = LinkCell.cells.get(12);
        if (cell != null) {
            target = ((CallSite)cell.get()).getTarget();
        } else {
            LinkCell linked;
            try {
                linked = LinkCell.store(12, LinkCell.linkSite(bootstrapHandle(), MethodHandles.lookup(), "k", nextType()), null);
            } catch (LinkageError error) {
                linked = LinkCell.store(12, null, error);
            }
            target = ((CallSite)linked.get()).getTarget();
        }
        try {
            return (Object)target.invokeExact(arg0, arg1, arg2);
        } catch (Throwable thrown) {
            throw LinkCell.rethrowUnchecked(thrown);
        }
    }

    /**
     * Slot 13, the flag for notifyByte.
     */
    private static boolean siteFlagByte(long arg0, long arg1) {
        MethodHandle target;
        LinkCell cell = LinkCell.cells.get(13);
        if (cell != null) {
            target = ((CallSite)cell.get()).getTarget();
        } else {
            LinkCell linked;
            try {
                linked = LinkCell.store(13, LinkCell.linkSite(bootstrapHandle(), MethodHandles.lookup(), "â", flagType()), null);
            } catch (LinkageError error) {
                linked = LinkCell.store(13, null, error);
            }
            target = ((CallSite)linked.get()).getTarget();
        }
        try {
            return (boolean)target.invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw LinkCell.rethrowUnchecked(thrown);
        }
    }

    /**
     * Slot 14, the iterator for notifyByte.
     */
    private static Iterator siteIteratorByte(List arg0, long arg1, long arg2) {
        MethodHandle target;
        LinkCell cell = LinkCell.cells.get(14);
        if (cell != null) {
            target = ((CallSite)cell.get()).getTarget();
        } else {
            LinkCell linked;
            try {
                linked = LinkCell.store(14, LinkCell.linkSite(bootstrapHandle(), MethodHandles.lookup(), "k", iteratorType()), null);
            } catch (LinkageError error) {
                linked = LinkCell.store(14, null, error);
            }
            target = ((CallSite)linked.get()).getTarget();
        }
        try {
            return (Iterator)target.invokeExact(arg0, arg1, arg2);
        } catch (Throwable thrown) {
            throw LinkCell.rethrowUnchecked(thrown);
        }
    }

    /**
     * Slot 15, hasNext for notifyByte.
     */
    private static boolean siteHasNextByte(Iterator arg0, long arg1, long arg2) {
        MethodHandle target;
        LinkCell cell = LinkCell.cells.get(15);
        if (cell != null) {
            target = ((CallSite)cell.get()).getTarget();
        } else {
            LinkCell linked;
            try {
                linked = LinkCell.store(15, LinkCell.linkSite(bootstrapHandle(), MethodHandles.lookup(), "k", hasNextType()), null);
            } catch (LinkageError error) {
                linked = LinkCell.store(15, null, error);
            }
            target = ((CallSite)linked.get()).getTarget();
        }
        try {
            return (boolean)target.invokeExact(arg0, arg1, arg2);
        } catch (Throwable thrown) {
            throw LinkCell.rethrowUnchecked(thrown);
        }
    }

    /**
     * Slot 16, next for notifyByte.
     */
    private static Object siteNextByte(Iterator arg0, long arg1, long arg2) {
        MethodHandle target;
        LinkCell cell = LinkCell.cells.get(16);
        if (cell != null) {
            target = ((CallSite)cell.get()).getTarget();
        } else {
            LinkCell linked;
            try {
                linked = LinkCell.store(16, LinkCell.linkSite(bootstrapHandle(), MethodHandles.lookup(), "k", nextType()), null);
            } catch (LinkageError error) {
                linked = LinkCell.store(16, null, error);
            }
            target = ((CallSite)linked.get()).getTarget();
        }
        try {
            return (Object)target.invokeExact(arg0, arg1, arg2);
        } catch (Throwable thrown) {
            throw LinkCell.rethrowUnchecked(thrown);
        }
    }

    /**
     * Slot 17, the flag for notifyError.
     */
    private static boolean siteFlagError(long arg0, long arg1) {
        MethodHandle target;
        LinkCell cell = LinkCell.cells.get(17);
        if (cell != null) {
            target = ((CallSite)cell.get()).getTarget();
        } else {
            LinkCell linked;
            try {
                linked = LinkCell.store(17, LinkCell.linkSite(bootstrapHandle(), MethodHandles.lookup(), "â", flagType()), null);
            } catch (LinkageError error) {
                linked = LinkCell.store(17, null, error);
            }
            target = ((CallSite)linked.get()).getTarget();
        }
        try {
            return (boolean)target.invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw LinkCell.rethrowUnchecked(thrown);
        }
    }

    /**
     * Slot 18, the iterator for notifyError.
     */
    private static Iterator siteIteratorError(List arg0, long arg1, long arg2) {
        MethodHandle target;
        LinkCell cell = LinkCell.cells.get(18);
        if (cell != null) {
            target = ((CallSite)cell.get()).getTarget();
        } else {
            LinkCell linked;
            try {
                linked = LinkCell.store(18, LinkCell.linkSite(bootstrapHandle(), MethodHandles.lookup(), "k", iteratorType()), null);
            } catch (LinkageError error) {
                linked = LinkCell.store(18, null, error);
            }
            target = ((CallSite)linked.get()).getTarget();
        }
        try {
            return (Iterator)target.invokeExact(arg0, arg1, arg2);
        } catch (Throwable thrown) {
            throw LinkCell.rethrowUnchecked(thrown);
        }
    }

    /**
     * Slot 19, hasNext for notifyError.
     */
    private static boolean siteHasNextError(Iterator arg0, long arg1, long arg2) {
        MethodHandle target;
        LinkCell cell = LinkCell.cells.get(19);
        if (cell != null) {
            target = ((CallSite)cell.get()).getTarget();
        } else {
            LinkCell linked;
            try {
                linked = LinkCell.store(19, LinkCell.linkSite(bootstrapHandle(), MethodHandles.lookup(), "k", hasNextType()), null);
            } catch (LinkageError error) {
                linked = LinkCell.store(19, null, error);
            }
            target = ((CallSite)linked.get()).getTarget();
        }
        try {
            return (boolean)target.invokeExact(arg0, arg1, arg2);
        } catch (Throwable thrown) {
            throw LinkCell.rethrowUnchecked(thrown);
        }
    }

    /**
     * Slot 20, next for notifyError.
     */
    private static Object siteNextError(Iterator arg0, long arg1, long arg2) {
        MethodHandle target;
        LinkCell cell = LinkCell.cells.get(20);
        if (cell != null) {
            target = ((CallSite)cell.get()).getTarget();
        } else {
            LinkCell linked;
            try {
                linked = LinkCell.store(20, LinkCell.linkSite(bootstrapHandle(), MethodHandles.lookup(), "k", nextType()), null);
            } catch (LinkageError error) {
                linked = LinkCell.store(20, null, error);
            }
            target = ((CallSite)linked.get()).getTarget();
        }
        try {
            return (Object)target.invokeExact(arg0, arg1, arg2);
        } catch (Throwable thrown) {
            throw LinkCell.rethrowUnchecked(thrown);
        }
    }

    /**
     * Slot 21, the flag for notifyClosed.
     */
    private static boolean siteFlagClosed(long arg0, long arg1) {
        MethodHandle target;
        LinkCell cell = LinkCell.cells.get(21);
        if (cell != null) {
            target = ((CallSite)cell.get()).getTarget();
        } else {
            LinkCell linked;
            try {
                linked = LinkCell.store(21, LinkCell.linkSite(bootstrapHandle(), MethodHandles.lookup(), "â", flagType()), null);
            } catch (LinkageError error) {
                linked = LinkCell.store(21, null, error);
            }
            target = ((CallSite)linked.get()).getTarget();
        }
        try {
            return (boolean)target.invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw LinkCell.rethrowUnchecked(thrown);
        }
    }

    /**
     * Slot 22, the iterator for notifyClosed.
     */
    private static Iterator siteIteratorClosed(List arg0, long arg1, long arg2) {
        MethodHandle target;
        LinkCell cell = LinkCell.cells.get(22);
        if (cell != null) {
            target = ((CallSite)cell.get()).getTarget();
        } else {
            LinkCell linked;
            try {
                linked = LinkCell.store(22, LinkCell.linkSite(bootstrapHandle(), MethodHandles.lookup(), "k", iteratorType()), null);
            } catch (LinkageError error) {
                linked = LinkCell.store(22, null, error);
            }
            target = ((CallSite)linked.get()).getTarget();
        }
        try {
            return (Iterator)target.invokeExact(arg0, arg1, arg2);
        } catch (Throwable thrown) {
            throw LinkCell.rethrowUnchecked(thrown);
        }
    }

    /**
     * Slot 23, hasNext for notifyClosed.
     */
    private static boolean siteHasNextClosed(Iterator arg0, long arg1, long arg2) {
        MethodHandle target;
        LinkCell cell = LinkCell.cells.get(23);
        if (cell != null) {
            target = ((CallSite)cell.get()).getTarget();
        } else {
            LinkCell linked;
            try {
                linked = LinkCell.store(23, LinkCell.linkSite(bootstrapHandle(), MethodHandles.lookup(), "k", hasNextType()), null);
            } catch (LinkageError error) {
                linked = LinkCell.store(23, null, error);
            }
            target = ((CallSite)linked.get()).getTarget();
        }
        try {
            return (boolean)target.invokeExact(arg0, arg1, arg2);
        } catch (Throwable thrown) {
            throw LinkCell.rethrowUnchecked(thrown);
        }
    }

    /**
     * Slot 24, next for notifyClosed.
     */
    private static Object siteNextClosed(Iterator arg0, long arg1, long arg2) {
        MethodHandle target;
        LinkCell cell = LinkCell.cells.get(24);
        if (cell != null) {
            target = ((CallSite)cell.get()).getTarget();
        } else {
            LinkCell linked;
            try {
                linked = LinkCell.store(24, LinkCell.linkSite(bootstrapHandle(), MethodHandles.lookup(), "k", nextType()), null);
            } catch (LinkageError error) {
                linked = LinkCell.store(24, null, error);
            }
            target = ((CallSite)linked.get()).getTarget();
        }
        try {
            return (Object)target.invokeExact(arg0, arg1, arg2);
        } catch (Throwable thrown) {
            throw LinkCell.rethrowUnchecked(thrown);
        }
    }

    /**
     * Slot 25, the flag read by close() before closing.
     */
    private static boolean siteFlagClose(long arg0, long arg1) {
        MethodHandle target;
        LinkCell cell = LinkCell.cells.get(25);
        if (cell != null) {
            target = ((CallSite)cell.get()).getTarget();
        } else {
            LinkCell linked;
            try {
                linked = LinkCell.store(25, LinkCell.linkSite(bootstrapHandle(), MethodHandles.lookup(), "â", flagType()), null);
            } catch (LinkageError error) {
                linked = LinkCell.store(25, null, error);
            }
            target = ((CallSite)linked.get()).getTarget();
        }
        try {
            return (boolean)target.invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw LinkCell.rethrowUnchecked(thrown);
        }
    }

    /** 缓存已链接的调用点或链接错误。 */
    private static final class LinkCell {
        /**
         * One entry per linked site or handle, 26 in all (0 to 25). A null entry means not yet
         * linked. The array is static, so links are shared across instances and threads.
         */
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(26);
        /**
         * Holds a CallSite, or for slot 1 a MethodHandle. Callers set either value or error and
         * pass null for the other.
         */
        final Object value;
        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first writer wins: compareAndSet fills only an empty slot, and the method returns
         * whatever the slot then holds. Threads that link one slot at the same time therefore all
         * use the same cell, and the losing results are discarded.
         */
        static LinkCell store(int slot, Object value, LinkageError error) {
            LinkCell created = new LinkCell(value, error);
            cells.compareAndSet(slot, null, created);
            return cells.get(slot);
        }

        /**
         * A cached failure is thrown again on each access, so every caller sees the same
         * LinkageError instance.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * args are the Lookup, the name and the MethodType in that order, so args[2] is the
         * requested type. A result that is not a CallSite, or whose target type differs, is
         * rejected. Errors pass through unchanged; any other throwable is wrapped in
         * BootstrapMethodError, a LinkageError, which the site methods then cache.
         */
        static Object linkSite(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first. Its result is
         * passed through an identity handle for the class in args[2], so the value is converted to
         * that type or the call fails.
         */
        static Object linkConstant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException e) {
            // A LinkageError cause is returned as it is, with no new wrapper.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            // IncompatibleClassChangeError is the default. The checks below replace it for the
            // three specific exception types, which do not overlap, so at most one applies.
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                result = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(e.getMessage());
            }
            // Keeps the original failure in the chain: the exception's own cause when there is
            // one, otherwise the exception itself.
            result.initCause(e.getCause() != null ? e.getCause() : e);
            return result;
        }

        /**
         * T is inferred as RuntimeException at each call, so the compiler accepts throwing any
         * Throwable, checked or not, without a throws clause. The cast is erased and the original
         * object is thrown unchanged.
         */
        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
            throw (T)throwable;
        }
    }
}
