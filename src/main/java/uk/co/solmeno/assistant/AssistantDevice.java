/*
 * Serves one connected Bluetooth client over a binary protocol in which every frame is an unsigned
 * 16-bit command, a 32-bit payload length and then the payload, and replies reuse the command
 * number with bit 0x8000 set. run() reads frames on its caller's thread and dispatches them by
 * command. Version, status, ping and cancel commands are handled inline. Traffic, incident,
 * camera-database and location-report requests start worker threads that write their reply frames
 * later. Every frame written to the shared output stream is written under that stream's lock, so
 * frames from different threads never interleave. The network flag is kept under this object's
 * monitor and set through changeNetworkStatus; it decides whether a request starts work or is
 * answered with a network-status frame instead.
 */
package uk.co.solmeno.assistant;

import android.bluetooth.BluetoothSocket;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import uk.co.solmeno.here.HereFlow;
import uk.co.solmeno.here.HereRWS;
import uk.co.solmeno.here.HereTraffic;
import uk.co.solmeno.usercamera.UserCameraTransferProvider;

/**
 * One instance per socket. Nothing is read until run() is called, and the worker threads it starts
 * write their replies through the same output stream.
 */
public class AssistantDevice {
    private static final String TAG = "AssistantDevice";
    private static final boolean DEBUG = false;

    /**
     * Kept so that cancel() can close the socket. Closing it makes a read blocked in run() throw
     * an IOException.
     */
    private BluetoothSocket mSocket;
    /**
     * Only run() and the handlers it calls read from this stream, so reads need no lock. Each
     * handler must consume exactly its payload so that the next header stays aligned.
     */
    private final DataInputStream mIn;
    /**
     * Buffered, so nothing reaches the socket until flush(). Every write to it in this class sits
     * inside synchronized (mOut) and ends with flush() before the lock is released.
     */
    private final DataOutputStream mOut;

    /**
     * Sent in reply to command 1. It must also equal the version the client sends with command 2,
     * or run() returns.
     */
    private static final int SERVER_VERSION = 4;
    private static final int VERSION_2 = 2;
    private static final int VERSION_3 = 3;
    private static final int VERSION_4 = 4;
    /**
     * Stays 0 until a command 2 arrives with at least four payload bytes. 0 never equals
     * SERVER_VERSION, so a client that skips command 2 and then sends a short one is disconnected.
     */
    private int mClientVersion = 0;

    /**
     * ORed into the command number of each reply. For example, 0x8000 | 3 gives 0x8003 for a
     * network-status frame. The result still fits the 16-bit header written by writeShort.
     */
    private static final int RESPONSE_FLAG = 0x8000;
    /**
     * Combined with RESPONSE_FLAG, this gives a header of 0xFFFF.
     */
    private static final int CMD_REJECT = 0x7FFF;

    private static final int CMD_SERVER_VERSION = 1;
    private static final int CMD_CLIENT_VERSION = 2;
    private static final int CMD_NETWORK_STATUS = 3;
    private static final int CMD_GET_HERE_TRAFFIC_FLOW = 4;
    private static final int CMD_CANCEL_HERE_TRAFFIC_FLOW = 5;
    private static final int CMD_GET_HERE_TRAFFIC_JSONOUTPUT = 6;
    private static final int CMD_CANCEL_HERE_TRAFFIC_JSONOUTPUT = 7;
    private static final int CMD_GET_HERE_INCIDENTS_JSONOUTPUT = 8;
    private static final int CMD_CANCEL_HERE_INCIDENTS_JSONOUTPUT = 9;
    private static final int CMD_DOWNLOAD_USERCAMERA_SQLITE = 10;
    private static final int CMD_CANCEL_DOWNLOAD_USERCAMERA_SQLITE = 11;
    private static final int CMD_REPORT_NEW_LOCATION = 12;
    private static final int CMD_CANCEL_REPORT_NEW_LOCATION = 13;
    private static final int CMD_PING = 100;

    /**
     * Read and written only under this object's monitor, through getNetworkStatus and
     * changeNetworkStatus. This lets changeNetworkStatus be called from a thread other than the
     * one running run().
     */
    private boolean mIsNetworkConnected;
    private File mFileDir;
    private String mWifiMacAddress;

    /**
     * Each map links a request's seqno to its running worker so that the matching cancel command
     * can find it. The reader thread puts and gets entries while workers remove their own, hence
     * the concurrent map. A repeated seqno replaces the earlier mapping.
     */
    Map<Integer, HereTrafficFlowThread> mHereTrafficFlowThread = new ConcurrentHashMap<>();
    Map<Integer, HereTrafficJsonOutputThread> mHereTrafficJsonOutputThread = new ConcurrentHashMap<>();
    Map<Integer, HereIncidentsJsonOutputThread> mHereIncidentsJsonOutputThread = new ConcurrentHashMap<>();
    /**
     * Only the command handlers called from run() touch these two fields, and each holds at most
     * one running thread.
     */
    UserCameraTransferProvider.UserCameraDownloadThread mUserCameraDownloadThread = null;
    UserCameraTransferProvider.ReportNewLocationThread mReportNewLocationThread = null;
    /**
     * May be null; processPING checks for that before calling it.
     */
    private Receive mReceive;

    /**
     * Called once for each PING frame, on the thread that is running run().
     */
    public interface Receive {
        void onReceive();
    }

    /**
     * Only wraps the socket streams in buffered data streams; reading starts when run() is called.
     * Throws IOException if either socket stream cannot be obtained.
     */
    AssistantDevice(BluetoothSocket socket, boolean isNetworkConnected, File fileDir, String wifiMacAddress, Receive receive) throws IOException {
        mSocket = socket;
        mIsNetworkConnected = isNetworkConnected;
        InputStream in = socket.getInputStream();
        mIn = new DataInputStream(new BufferedInputStream(in));
        OutputStream out = socket.getOutputStream();
        mOut = new DataOutputStream(new BufferedOutputStream(out));
        mFileDir = fileDir;
        mWifiMacAddress = wifiMacAddress;
        mReceive = receive;
    }

    /**
     * Stores the flag under this object's monitor, then pushes an unsolicited network-status frame
     * to the client. While writing it holds only mOut's lock.
     */
    public void changeNetworkStatus(boolean isNetworkConnected) throws IOException {
        synchronized (this) {
            mIsNetworkConnected = isNetworkConnected;
        }
        sendNetworkStatus(isNetworkConnected);
    }

    /**
     * Blocks reading frames one after another. It returns normally only when the version sent with
     * command 2 differs from SERVER_VERSION. Otherwise it ends with an IOException from a read,
     * for example at end of stream or after cancel() closes the socket.
     */
    public void run() throws IOException {
        while (true){
            // readUnsignedShort yields 0 to 65535, so the replies' flagged numbers also fit here.
            // The length is read as a signed int.
            int command = mIn.readUnsignedShort();
            int payloadLen = mIn.readInt();

            switch (command) {
                case CMD_SERVER_VERSION:
                    processServerVersion(payloadLen);
                    break;
                case CMD_CLIENT_VERSION:
                    processClientVersion(payloadLen);
                    // The check runs right after each command 2, so a wrong or missing version
                    // ends the loop at once. Earlier commands were already answered.
                    if(isNotEqualClientVersion()){
                        return;
                    }
                    break;
                case CMD_NETWORK_STATUS:
                    processNetworkStatus(payloadLen);
                    break;
                case CMD_PING:
                    processPING(payloadLen);
                    break;
                case CMD_GET_HERE_TRAFFIC_FLOW:
                    processGetHereTrafficFlow(payloadLen);
                    break;
                case CMD_CANCEL_HERE_TRAFFIC_FLOW:
                    processCancelHereTrafficFlow(payloadLen);
                    break;
                case CMD_GET_HERE_TRAFFIC_JSONOUTPUT:
                    processGetHereTrafficJsonOutput(payloadLen);
                    break;
                case CMD_CANCEL_HERE_TRAFFIC_JSONOUTPUT:
                    processCancelHereTrafficJsonOutput(payloadLen);
                    break;
                case CMD_GET_HERE_INCIDENTS_JSONOUTPUT:
                    processGetHereIncidentsJsonOutput(payloadLen);
                    break;
                case CMD_CANCEL_HERE_INCIDENTS_JSONOUTPUT:
                    processCancelHereIncidentsJsonOutput(payloadLen);
                    break;
                case CMD_DOWNLOAD_USERCAMERA_SQLITE:
                    processDownloadUserCameraSQLite(payloadLen);
                    break;
                case CMD_CANCEL_DOWNLOAD_USERCAMERA_SQLITE:
                    processCancelDownloadUserCameraSQLite(payloadLen);
                    break;
                case CMD_REPORT_NEW_LOCATION:
                    processReportNewLocation(payloadLen);
                    break;
                case CMD_CANCEL_REPORT_NEW_LOCATION:
                    processCancelReportNewLocation(payloadLen);
                    break;
                // An unknown command gets no reply. Its payload is skipped only so that the next
                // header is read from the right place.
                default:
                    mIn.skipBytes(payloadLen);
                    break;
            }
        }
    }

    /**
     * Ends run() indirectly: the blocked read fails once the socket is closed. A failure to close
     * is only printed.
     */
    public void cancel() {
        try {
            mSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes a bare 0xFFFF header with a zero-length payload to the given stream. It takes no
     * lock, so a caller sharing the stream with other writers has to hold that stream's lock
     * itself.
     */
    public static void sendReject(DataOutputStream os) throws IOException{
        os.writeShort(RESPONSE_FLAG | CMD_REJECT);
        os.writeInt(0);
        os.flush();
    }

    //////// 1 : Server Version ///////////////////////////////////////////////////////////////////
    private void processServerVersion(int payloadLen) throws IOException{
        // The request payload is ignored. The reply is header 0x8001, then length 4, then the int
        // 4.
        mIn.skipBytes(payloadLen);
        synchronized (mOut) {
            mOut.writeShort(RESPONSE_FLAG | CMD_SERVER_VERSION);
            mOut.writeInt(4);
            mOut.writeInt(SERVER_VERSION);
            mOut.flush();
        }
    }


    //////// 2 : Client Version ///////////////////////////////////////////////////////////////////
    private void processClientVersion(int payloadLen) throws IOException {
        // The version is read only if at least four bytes are present, and any extra bytes are
        // skipped. A shorter payload is skipped whole and leaves mClientVersion unchanged.
        if(payloadLen >= 4) {
            mClientVersion = mIn.readInt();
            payloadLen -= 4;
        }
        mIn.skipBytes(payloadLen);
    }

    public boolean isNotEqualClientVersion(){
        return SERVER_VERSION != mClientVersion;
    }

    //////// 3 : Network Status ///////////////////////////////////////////////////////////////////
    private void processNetworkStatus(int payloadLen) throws IOException {
        // Any request payload is ignored; the reply reflects the flag as it is now.
        mIn.skipBytes(payloadLen);
        sendNetworkStatus();
    }

    private void sendNetworkStatus() throws IOException {
        sendNetworkStatus(getNetworkStatus());
    }

    /**
     * Uses the same monitor as the synchronized block in changeNetworkStatus, so the reader always
     * sees the latest flag.
     */
    private synchronized boolean getNetworkStatus(){
        return mIsNetworkConnected;
    }

    /**
     * The frame is 0x8003, then length 1, then one byte: 1 when connected, 0 when not. It also
     * answers data requests made while offline, and in that case it carries no seqno.
     */
    private void sendNetworkStatus(boolean isNetworkConnected) throws IOException{
        byte networkStatus = 0;
        if(isNetworkConnected){
            networkStatus = 1;
        }

        synchronized (mOut) {
            mOut.writeShort(RESPONSE_FLAG | CMD_NETWORK_STATUS);
            mOut.writeInt(1);
            mOut.writeByte(networkStatus);
            mOut.flush();
        }
    }

    //////// 4 : HereTrafficFlow //////////////////////////////////////////////////////////////////
    private void processGetHereTrafficFlow(int payloadLen) throws IOException {
        // The request is int seqno, double lat, double lon, int radius, which is 4 + 8 + 8 + 4 =
        // 24 bytes, the same as 8 * 3. A shorter payload is skipped with no reply. Bytes past the
        // first 24 are skipped.
        if(payloadLen < 8 * 3) {
            mIn.skipBytes(payloadLen);
        }else {
            int seqno = mIn.readInt();
            double lat = mIn.readDouble();
            double lon = mIn.readDouble();
            int radius = mIn.readInt();
            mIn.skipBytes(payloadLen - (8 * 3));
            // While offline, no worker starts. The client gets a network-status frame with byte 0
            // instead of a flow reply.
            boolean isNetworkConnected = getNetworkStatus();
            if(!isNetworkConnected){
                sendNetworkStatus(isNetworkConnected);
            }else {
                HereTrafficFlowThread thread = new HereTrafficFlowThread(seqno, lat, lon, radius);
                // The entry is added before start() so that the worker's remove(mSeqNo) cannot run
                // before it exists, which would leave an entry that is never removed.
                mHereTrafficFlowThread.put(seqno, thread);
                thread.start();
            }
        }
    }

    /**
     * Performs one flow fetch per request. cancel() only sets a flag. The fetch can see that flag
     * through the Cancel callback, and a flag still set after the fetch suppresses the reply.
     */
    private class HereTrafficFlowThread extends Thread {
        private final int mSeqNo;
        private final double mLatitude;
        private final double mLongitude;
        private final int mRadius;
        /**
         * Guarded by this thread object's monitor. The reader thread writes it through cancel(),
         * and this worker and its callback read it.
         */
        private boolean mCanceled = false;

        HereTrafficFlowThread(int seqno, double lat, double lon, int radius) {
            mSeqNo = seqno;
            mLatitude = lat;
            mLongitude = lon;
            mRadius = radius;
        }

        public synchronized void cancel(){
            mCanceled = true;
        }

        @Override
        public void run() {
            // Blocks until the fetch ends. The callback reports the cancel flag to HereTraffic
            // while it works. A null result is later sent as status 1.
            HereFlow hereFlow = HereTraffic.getFlow(mLatitude, mLongitude, mRadius, new HereTraffic.Cancel() {
                @Override
                public boolean isCancelled() {
                    synchronized (HereTrafficFlowThread.this) {
                        return mCanceled;
                    }
                }
            });
            // Removed before the flag is read, so a cancel arriving after this point finds no
            // entry, is ignored, and the reply is still sent.
            mHereTrafficFlowThread.remove(mSeqNo);
            boolean isCanceled;
            synchronized (this) {
                isCanceled = mCanceled;
            }
            // A canceled request gets no reply frame at all.
            if (!isCanceled) {
                try {
                    sendHereTrafficFlowToDevice(mSeqNo, hereFlow);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void processCancelHereTrafficFlow(int payloadLen) throws IOException {
        // Reads the seqno only if at least four bytes are present. An unknown seqno is ignored. A
        // cancel never gets a reply.
        if(payloadLen >= 4){
            int seqno = mIn.readInt();
            HereTrafficFlowThread thread = mHereTrafficFlowThread.get(seqno);
            if(thread != null){
                thread.cancel();
            }
            payloadLen -= 4;
        }

        mIn.skipBytes(payloadLen);
    }

    private void sendHereTrafficFlowToDevice(int seqno, HereFlow hereFlow) throws IOException {
        // A failed fetch is sent as a 5-byte payload: the seqno, then status 1.
        if(hereFlow == null){
            synchronized (mOut) {
                mOut.writeShort(RESPONSE_FLAG | CMD_GET_HERE_TRAFFIC_FLOW);
                mOut.writeInt(4 + 1);
                mOut.writeInt(seqno);
                // Response Status
                mOut.writeByte(1);
                mOut.flush();
            }
        }else {
            // The length is 4 for seqno plus 1 for status, plus 1 + 1 + 4 per RWS, plus 2 + 1 + 4
            // = 7 per counted FI. For example, one RWS with two counted FIs gives 5 + 6 + 14 = 25.
            // The total must equal the bytes written below, or the client loses framing.
            int payloadLen = 4 + 1;
            // rws
            for (HereRWS rws : hereFlow.mRWSes) {
                payloadLen += 1 + 1 + 4;
                int nLocCode = 0;
                for (HereRWS.RW rw : rws.mRWs) {
                    for (HereRWS.RW.FI fi : rw.mFIs) {
                        // An FI is counted once even when several of its three CF slots are
                        // filled. mCFs needs at least three elements.
                        for (int i = 0; i < 3; i++) {
                            if (fi.mCFs[i] != null) {
                                nLocCode++;
                                break;
                            }
                        }
                    }
                }
                payloadLen += nLocCode * (2 + 1 + 4);
            }

            synchronized (mOut) {
                mOut.writeShort(RESPONSE_FLAG | CMD_GET_HERE_TRAFFIC_FLOW);
                mOut.writeInt(payloadLen);
                mOut.writeInt(seqno);
                // Response Status
                mOut.writeByte(0);

                // rws
                for (HereRWS rws : hereFlow.mRWSes) {
                    // writeByte keeps only the low 8 bits of each value.
                    mOut.writeByte(rws.mEBUCountryCode);
                    mOut.writeByte(rws.mTableID);
                    // Counted again by the same rule used for the length, so the count written
                    // matches the entries that follow.
                    int nLocCode = 0;
                    for (HereRWS.RW rw : rws.mRWs) {
                        for (HereRWS.RW.FI fi : rw.mFIs) {
                            for (int i = 0; i < 3; i++) {
                                if (fi.mCFs[i] != null) {
                                    nLocCode++;
                                    break;
                                }
                            }
                        }
                    }
                    mOut.writeInt(nLocCode);

                    // rw
                    for (HereRWS.RW rw : rws.mRWs) {
                        // fi
                        for (HereRWS.RW.FI fi : rw.mFIs) {
                            // cf
                            for (int i = 0; i < 3; i++) {
                                // Only the first non-null CF of each FI is sent, because of the
                                // break below. FIs with no CF in the first three slots are left
                                // out, which matches the count.
                                if (fi.mCFs[i] != null) {
                                    // Location ID
                                    mOut.writeShort(fi.mLocationID);
                                    // QD Negative
                                    mOut.writeByte(fi.mQDNegative ? 0 : 1);
                                    // km/h to m/s; imperial speeds are first converted from mph to km/h
                                    final float RATIO_KMH_TO_MS = 0.2777778f;

                                    // For example, 36 km/h gives 10.0 m/s. If the units are
                                    // imperial, 36 mph gives about 16.09 m/s.
                                    float speed = fi.mCFs[i].mSpeed * RATIO_KMH_TO_MS;
                                    if (hereFlow.mUnits == HereFlow.UNIT_IMPERIAL) {
                                        speed *= 1.609344f;
                                    }
                                    mOut.writeFloat(speed);
                                    break;
                                }
                            }
                        }
                    }
                }
                mOut.flush();
            }

        }
    }

    //////// 6 : HereTrafficJsonOutput ////////////////////////////////////////////////////////////
    private void processGetHereTrafficJsonOutput(int payloadLen) throws IOException {
        // Uses the same 24-byte request layout, short-payload rule and offline rule as the flow
        // request.
        if(payloadLen < 8 * 3) {
            mIn.skipBytes(payloadLen);
        }else {
            int seqno = mIn.readInt();
            double lat = mIn.readDouble();
            double lon = mIn.readDouble();
            int radius = mIn.readInt();
            mIn.skipBytes(payloadLen - (8 * 3));
            boolean isNetworkConnected = getNetworkStatus();
            if(!isNetworkConnected){
                sendNetworkStatus(isNetworkConnected);
            }else {
                HereTrafficJsonOutputThread thread = new HereTrafficJsonOutputThread(seqno, lat, lon, radius);
                // As with flow requests, the entry is added before start() so that the worker's
                // own removal always follows it.
                mHereTrafficJsonOutputThread.put(seqno, thread);
                thread.start();
            }
        }
    }

    /**
     * Works like HereTrafficFlowThread, but forwards the raw stream from HereTraffic instead of a
     * parsed HereFlow.
     */
    private class HereTrafficJsonOutputThread extends Thread{
        private final int mSeqNo;
        private final double mLatitude;
        private final double mLongitude;
        private final int mRadius;
        private boolean mCanceled = false;

        HereTrafficJsonOutputThread(int seqno, double lat, double lon, int radius){
            mSeqNo = seqno;
            mLatitude = lat;
            mLongitude = lon;
            mRadius = radius;
        }

        public synchronized void cancel(){
            mCanceled = true;
        }

        @Override
        public void run() {
            // A null stream means the fetch failed, and it is sent as status 1.
            InputStream is = HereTraffic.getFlowJsonOutput(mLatitude, mLongitude, mRadius, new HereTraffic.Cancel() {
                @Override
                public boolean isCancelled() {
                    synchronized (HereTrafficJsonOutputThread.this) {
                        return mCanceled;
                    }
                }
            });
            // As in the flow thread, a cancel that arrives after this removal no longer stops the
            // reply.
            mHereTrafficJsonOutputThread.remove(mSeqNo);
            boolean isCanceled;
            synchronized (this) {
                isCanceled = mCanceled;
            }
            if(!isCanceled) {
                try {
                    sendHereTrafficJsonOutputToDevice(mSeqNo, is);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void processCancelHereTrafficJsonOutput(int payloadLen) throws IOException {
        if(payloadLen >= 4){
            int seqno = mIn.readInt();
            HereTrafficJsonOutputThread thread = mHereTrafficJsonOutputThread.get(seqno);
            if(thread != null){
                thread.cancel();
            }
            payloadLen -= 4;
        }

        mIn.skipBytes(payloadLen);
    }

    private void sendHereTrafficJsonOutputToDevice(int seqno, InputStream is) throws IOException {
        // The whole stream is read into memory because the length header must be written before
        // the body. For example, 10,000 bytes of JSON give a payload of 4 + 1 + 10,000 = 10,005.
        if(is != null) {
            byte[] buffer = new byte[8 * 1024];
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int len;
            while ((len = is.read(buffer, 0, buffer.length)) != -1) {
                bos.write(buffer, 0, len);
            }
            buffer = bos.toByteArray();
            final int payloadLen = 4 + 1 + buffer.length;
            synchronized (mOut) {
                mOut.writeShort(RESPONSE_FLAG | CMD_GET_HERE_TRAFFIC_JSONOUTPUT);
                mOut.writeInt(payloadLen);
                mOut.writeInt(seqno);
                // Response Status
                mOut.writeByte(0);
                mOut.write(buffer, 0, buffer.length);
                mOut.flush();
            }
        }else {
            // The failure frame has the same 5-byte shape as in the flow reply: seqno, then status
            // 1.
            synchronized (mOut) {
                final int payloadLen = 4 + 1;
                mOut.writeShort(RESPONSE_FLAG | CMD_GET_HERE_TRAFFIC_JSONOUTPUT);
                mOut.writeInt(payloadLen);
                mOut.writeInt(seqno);
                // Response Status
                mOut.writeByte(1);
                mOut.flush();
            }
        }
    }

    //////// 8 : HereIncidentsJsonOutput //////////////////////////////////////////////////////////
    private void processGetHereIncidentsJsonOutput(int payloadLen) throws IOException {
        // Uses the same 24-byte layout and offline rule as the other two HERE requests.
        if(payloadLen < 8 * 3) {
            mIn.skipBytes(payloadLen);
        }else {
            int seqno = mIn.readInt();
            double lat = mIn.readDouble();
            double lon = mIn.readDouble();
            int radius = mIn.readInt();
            mIn.skipBytes(payloadLen - (8 * 3));
            boolean isNetworkConnected = getNetworkStatus();
            if(!isNetworkConnected){
                sendNetworkStatus(isNetworkConnected);
            }else {
                HereIncidentsJsonOutputThread thread = new HereIncidentsJsonOutputThread(seqno, lat, lon, radius);
                mHereIncidentsJsonOutputThread.put(seqno, thread);
                thread.start();
            }
        }
    }

    /**
     * Runs two fetches one after the other. Only the flow fetch receives the Cancel callback, so
     * the incidents fetch runs to its end even after a cancel.
     */
    private class HereIncidentsJsonOutputThread extends Thread{
        private final int mSeqNo;
        private final double mLatitude;
        private final double mLongitude;
        private final int mRadius;
        private boolean mCanceled = false;

        HereIncidentsJsonOutputThread(int seqno, double lat, double lon, int radius){
            mSeqNo = seqno;
            mLatitude = lat;
            mLongitude = lon;
            mRadius = radius;
        }

        public synchronized void cancel(){
            mCanceled = true;
        }

        @Override
        public void run() {
            InputStream isIncidents = HereTraffic.getIncidentsJsonOutput(mLatitude, mLongitude, mRadius);
            InputStream isFlow = HereTraffic.getFlowJsonOutput(mLatitude, mLongitude, mRadius, 8.0f, new HereTraffic.Cancel() {
                @Override
                public boolean isCancelled() {
                    synchronized (HereIncidentsJsonOutputThread.this) {
                        return mCanceled;
                    }
                }
            });
            // Removed only after both fetches return. A cancel during either fetch still finds the
            // entry and suppresses the reply.
            mHereIncidentsJsonOutputThread.remove(mSeqNo);
            boolean isCanceled;
            synchronized (this) {
                isCanceled = mCanceled;
            }

            if(!isCanceled) {
                try {
                    sendHereIncidentsJsonOutputToDevice(mSeqNo, isIncidents, isFlow);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void processCancelHereIncidentsJsonOutput(int payloadLen) throws IOException {
        if(payloadLen >= 4){
            int seqno = mIn.readInt();
            HereIncidentsJsonOutputThread thread = mHereIncidentsJsonOutputThread.get(seqno);
            if(thread != null){
                thread.cancel();
            }
            payloadLen -= 4;
        }

        mIn.skipBytes(payloadLen);
    }

    private void sendHereIncidentsJsonOutputToDevice(int seqno, InputStream isIncidents, InputStream isFlow) throws IOException {
        // Both streams are required. If either is null, the reply is status 1 and the other
        // stream's data is not sent.
        if(isIncidents != null && isFlow != null) {
            byte[] buffer = new byte[8 * 1024];
            int nLenIncidents = 0;
            int nLenFlow = 0;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int len;
            // The incident bytes go into the buffer first and the flow bytes after them. The two
            // counts let the client split the body at nLenIncidents.
            while ((len = isIncidents.read(buffer, 0, buffer.length)) != -1) {
                bos.write(buffer, 0, len);
                nLenIncidents += len;
            }
            while ((len = isFlow.read(buffer, 0, buffer.length)) != -1) {
                bos.write(buffer, 0, len);
                nLenFlow += len;
            }
            buffer = bos.toByteArray();
            // The payload is seqno 4, status 1, two 4-byte lengths, then the data. For example,
            // 300 incident bytes and 700 flow bytes give 13 + 1000 = 1013.
            final int payloadLen = 4 + 1 + 4 + 4 + buffer.length;
            synchronized (mOut) {
                mOut.writeShort(RESPONSE_FLAG | CMD_GET_HERE_INCIDENTS_JSONOUTPUT);
                mOut.writeInt(payloadLen);
                mOut.writeInt(seqno);
                // Response Status
                mOut.writeByte(0);
                mOut.writeInt(nLenIncidents);
                mOut.writeInt(nLenFlow);
                mOut.write(buffer, 0, buffer.length);
                mOut.flush();
            }
        }else {
            synchronized (mOut) {
                final int payloadLen = 4 + 1;
                mOut.writeShort(RESPONSE_FLAG | CMD_GET_HERE_INCIDENTS_JSONOUTPUT);
                mOut.writeInt(payloadLen);
                mOut.writeInt(seqno);
                // Response Status
                mOut.writeByte(1);
                mOut.flush();
            }
        }
    }

    //////// 10 : DownloadUserCamera SQLite ///////////////////////////////////////////////////////
    private void processDownloadUserCameraSQLite(int payloadLen) throws IOException {
        // The request is double lon, double lat, int currentSpeed, int direction, int
        // usercameraVer, which is 28 bytes. Longitude comes first here, unlike in the HERE
        // requests.
        if(payloadLen < 8 * 2 + 4 * 3) {
            mIn.skipBytes(payloadLen);
        }else {
            UserCameraTransferProvider.UserCameraParam param = new UserCameraTransferProvider.UserCameraParam();
            param.lon = mIn.readDouble();
            param.lat = mIn.readDouble();
            param.currentSpeed = mIn.readInt();
            param.direction = mIn.readInt();
            int usercameraVer = mIn.readInt();
            mIn.skipBytes(payloadLen - (8 * 2 + 4 * 3));   //  longitude, latitude, currentSpeed, direction, usercameraVer
            boolean isNetworkConnected = getNetworkStatus();
            if(!isNetworkConnected){
                sendNetworkStatus(isNetworkConnected);
            }else {
                // The reply carries no seqno, so only one download is kept: a running one is
                // canceled and dropped before the new one is created.
                if (mUserCameraDownloadThread != null) {
                    mUserCameraDownloadThread.cancel();
                    mUserCameraDownloadThread = null;
                }
                // The listener receives the result stream, or null for failure, and writes the
                // reply under mOut's lock from whichever thread calls it.
                mUserCameraDownloadThread = new UserCameraTransferProvider.UserCameraDownloadThread(param, usercameraVer, mFileDir, mWifiMacAddress, new UserCameraTransferProvider.OnDownloadListener() {
                    @Override
                    public void onDownloadComplete(InputStream is) {
                        try {
                            sendUserCameraSQLiteToDevice(is);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
                mUserCameraDownloadThread.start();
            }
        }
    }

    private void processCancelDownloadUserCameraSQLite(int payloadLen) throws IOException {
        // Cancels and drops any running download with no reply. The payload is skipped whatever
        // its length.
        if (mUserCameraDownloadThread != null) {
            mUserCameraDownloadThread.cancel();
            mUserCameraDownloadThread = null;
        }
        mIn.skipBytes(payloadLen);
    }

    /**
     * The reply is 0x800A with payload 1 + N: a status byte straight after the length, with no
     * seqno. For example, a 4096-byte database gives a payload of 4097.
     */
    private void sendUserCameraSQLiteToDevice(InputStream is) throws IOException {
        if(is != null) {
            byte[] buffer = new byte[8 * 1024];
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int len;
            while ((len = is.read(buffer, 0, buffer.length)) != -1) {
                bos.write(buffer, 0, len);
            }
            buffer = bos.toByteArray();
            final int payloadLen = 1 + buffer.length;
            synchronized (mOut) {
                mOut.writeShort(RESPONSE_FLAG | CMD_DOWNLOAD_USERCAMERA_SQLITE);
                mOut.writeInt(payloadLen);
                mOut.writeByte(0);  // Response status success
                mOut.write(buffer, 0, buffer.length);
                mOut.flush();
            }
        }else {
            synchronized (mOut) {
                final int payloadLen = 1;
                mOut.writeShort(RESPONSE_FLAG | CMD_DOWNLOAD_USERCAMERA_SQLITE);
                mOut.writeInt(payloadLen);
                mOut.writeByte(1);  // Response status failure
                mOut.flush();
            }
        }
    }

    //////// 12 : ReportNewLocation ///////////////////////////////////////////////////////////////
    private void processReportNewLocation(int payloadLen) throws IOException {
        // The request is double lon, double lat, int roadSpeed, int currentSpeed, int direction,
        // int usercameraVer, which is 16 + 16 = 32 bytes.
        if( payloadLen < 8 * 2 + 4 * 4) {
            mIn.skipBytes(payloadLen);
        }else {
            UserCameraTransferProvider.UserCameraParam param = new UserCameraTransferProvider.UserCameraParam();
            param.lon = mIn.readDouble();
            param.lat = mIn.readDouble();
            param.roadSpeed = mIn.readInt();
            param.currentSpeed = mIn.readInt();
            param.direction = mIn.readInt();
            int usercameraVer = mIn.readInt();
            mIn.skipBytes(payloadLen - (8 * 2 + 4 * 4));    // long, lat, roadSpeed, currentSpeed, direction, usercameraVer
            boolean isNetworkConnected = getNetworkStatus();
            if(!isNetworkConnected){
                sendNetworkStatus(isNetworkConnected);
            }else {
                // This follows the same one-at-a-time rule as downloads, since the reply also
                // carries no seqno.
                if (mReportNewLocationThread != null) {
                    mReportNewLocationThread.cancel();
                    mReportNewLocationThread = null;
                }
                // The status byte the provider passes back is forwarded unchanged to the client.
                mReportNewLocationThread = new UserCameraTransferProvider.ReportNewLocationThread(param, usercameraVer, mWifiMacAddress, new UserCameraTransferProvider.OnReportNewLocationListener() {
                    @Override
                    public void onComplete(byte responseStatus) {
                        try {
                            reportNewLocationComplete(responseStatus);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
                mReportNewLocationThread.start();
            }
        }
    }

    private void processCancelReportNewLocation(int payloadLen) throws IOException {
        // Cancels and drops any running report, with no reply.
        if (mReportNewLocationThread != null) {
            mReportNewLocationThread.cancel();
            mReportNewLocationThread = null;
        }
        mIn.skipBytes(payloadLen);
    }

    /**
     * The reply is 0x800C, then length 1, then the provider's status byte, with no seqno.
     */
    private void reportNewLocationComplete(byte responseStatus) throws  IOException{
        synchronized (mOut) {
            final int payloadLen = 1;
            mOut.writeShort(RESPONSE_FLAG | CMD_REPORT_NEW_LOCATION);
            mOut.writeInt(payloadLen);
            mOut.writeByte(responseStatus);
            mOut.flush();
        }
    }

    //////// 100 : PING ///////////////////////////////////////////////////////////////////////////
    private void processPING(int payloadLen) throws IOException{
        // No reply frame is sent; a ping only notifies the listener, on the reader thread.
        mIn.skipBytes(payloadLen);
        if(mReceive != null){
            mReceive.onReceive();
        }
    }
}
