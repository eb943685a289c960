package com.qualerix.glasssdk2;

import android.content.Context;
import android.content.res.AssetManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 *  This class is use to upgrade firmware of Qualerix Glass
 */

public class GlassUpgrade extends UsbConnectListener {
    /**
     * Drives a USB firmware upgrade: the firmware asset is copied to the external cache, the
     * upgrade runs when the device connects, and the result is reported after a reconnect.
     */
    private static final String TAG="GLASS UPGRADE";
    private UsbManager mUsbManager;
    private UsbDeviceConnection mConnection = null;
    private long NativeHandle=0;
    private int mConnectionFD=0;
    private UsbDevice mDev=null;
    private UsbConnectHelper mUsbConnectHelper;
    private Context mContext;
    private UpgradeThread mUpgradeThread;
    private AssetManager mAssetManager;
    private GlassUpgradeListener mListener=null;
    private String FirmwarePath;
    private String FirmwareName;
    private boolean dfuResult;
    private boolean dfuInProgress;

    /**
     * @param ctx context
     */
    public GlassUpgrade(Context ctx){
        super();
        // The native Upgrade method lives in this library, so it must be loaded before any upgrade
        // starts.
        System.loadLibrary("GlassSDK");
        Log.d(TAG,"create Glass Upgrade");
        mContext=ctx;
        mUsbManager=(UsbManager)mContext.getSystemService(Context.USB_SERVICE);
        mAssetManager=mContext.getAssets();
        mUsbConnectHelper=UsbConnectHelper.getInstance(mContext);
    }

    private native boolean Upgrade(int fd,String filename,Object listener);

    private class UpgradeThread extends Thread{
        @Override
        public void run() {
            // Runs the native upgrade off the USB callback thread. dfuResult keeps the outcome
            // until the reconnect listener reports it.
            int fd=mConnection.getFileDescriptor();
            dfuInProgress=true;
            dfuResult=Upgrade(fd,FirmwarePath,mListener);
            dfuInProgress=false;
        }
    }

    /**
     * The whole asset is read into one buffer and written to the target path. Any exception,
     * including an asset that ends before its available length, is logged and returns false.
     */
    public static boolean copyAssetsFile(Context context, String assetsFullName, String targetPathAndName){
        try {
            InputStream is = context.getAssets().open(assetsFullName);
            byte[] buffer = new byte[is.available()];
            new DataInputStream(is).readFully(buffer);
            is.close();
            FileOutputStream fos = new FileOutputStream(targetPathAndName);
            fos.write(buffer);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            Log.d(TAG,"Copy firmware error:"+e.toString());
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     *
     * @param hardwareVersion current hardware version of glass
     * @param listener the listener to show progress status
     * @return true if the firmware file was copied to the cache directory
     */
    public boolean prepareUpgrade(String hardwareVersion, GlassUpgradeListener listener){
        // VID is assigned before register(this), so it is already set when the helper receives
        // this listener.
        VID=1155;
        mListener=listener;
        // Firmware assets are named "upgrade_<first char of hardware version>_<version>.dfu". For
        // example, a hardware version starting with A and version 1.10 gives "upgrade_A_1.10.dfu".
        String firmwarePrefix="upgrade_"+hardwareVersion.substring(0,1)+"_";
        String newestFirwareVersion=getNewestFirmwareVersion(hardwareVersion);
        FirmwareName=firmwarePrefix+newestFirwareVersion+".dfu";
        FirmwarePath=mContext.getExternalCacheDir()+"/"+FirmwareName;

        Log.d(TAG,FirmwarePath);
        // Only a copied firmware file waits for the device to connect.
        if (!copyAssetsFile(mContext,FirmwareName,FirmwarePath)) {
            return false;
        }
        mUsbConnectHelper.register(this);
        return true;
    }

    @Override
    public void onConnect(UsbDevice device) {
         // The interface is claimed with force=true, which detaches any kernel driver, before the
         // file descriptor is handed to the upgrade thread.
         mConnection=mUsbManager.openDevice(device);
         mConnection.claimInterface(device.getInterface(0),true);
         mUpgradeThread=new UpgradeThread();
         mUpgradeThread.start();
    }

    @Override
    public void onDisconnect(UsbDevice device) {
        Log.d(TAG,"onDisconnect");
        // After the device drops off during the upgrade, this listener is replaced by one that
        // waits for a device matching the new constructor arguments and then reports dfuResult
        // through onFinish.
        mUsbConnectHelper.unRegister(this);
        if (mConnection != null) {
            mConnection.close();
        }
        mUsbConnectHelper.register(new UsbConnectListener(0x4d2,0) {
            @Override
            public void onConnect(UsbDevice dev) {
                Log.d(TAG,"Firmware upgrade success.");
                // Unregisters itself so onFinish fires only once.
                mUsbConnectHelper.unRegister(this);
                if (mListener!=null){
                    mListener.onFinish(dfuResult);
                }
            }
        });
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * returns a negative value while version1 is lower than version2,
     * 0 while equal, a positive value while version1 is greater than version2,
     * and -1 when either version is shorter than 3 characters
     * @param version1 version to compare
     * @param version2 version to compare
     * @return difference of the compared version parts
     */
    public static int FwVersionCompare(String version1,String version2){
        String cur_v_major,cur_v_minor;
        String max_v_major,max_v_minor;
        int tmp_v_cur,tmp_v_max;

        // The part before the first dot is the major part and everything after it the minor part.
        // For example, "1.10" vs "1.9" has equal majors, so the result is 10 - 9 = 1.
        if ((version1.length()<3)||(version2.length()<3)){
            return -1;
        }
        cur_v_major=version1.substring(0,version1.indexOf('.'));
        max_v_major=version2.substring(0,version2.indexOf('.'));

        cur_v_minor=version1.substring(version1.indexOf('.')+1,version1.length());
        max_v_minor=version2.substring(version2.indexOf('.')+1,version2.length());

        if (!cur_v_major.equals(max_v_major)){
            tmp_v_cur=Integer.parseInt(cur_v_major);
            tmp_v_max=Integer.parseInt(max_v_major);
        }else{
            tmp_v_cur=Integer.parseInt(cur_v_minor);
            tmp_v_max=Integer.parseInt(max_v_minor);
        }
        return (tmp_v_cur-tmp_v_max);
    }


    /**
     * Returns "unSupport devices" for a hardware version shorter than 3 characters. Otherwise it
     * returns the highest version among matching assets, or "0.0" if none compares greater than 0.0.
     */
    private String getNewestFirmwareVersion(String hardwareVersion){
        String ret="unSupport devices";
        String currentFirmwareVersion="0.0";

        if (hardwareVersion.length()<3){ // hardware version invalid
            return ret;
        }
        String firmwarePrefix="upgrade_"+hardwareVersion.substring(0,1)+"_";
        Log.d(TAG,firmwarePrefix);
        try{
            String [] firmwareList=mAssetManager.list("");
            if (firmwareList!=null){
                for (String oneFirmware:firmwareList){
                    if (oneFirmware.contains(firmwarePrefix)){
                        // "upgrade_A_1.10.dfu" with prefix "upgrade_A_" yields "1.10".
                        String FwVersionOfOneFirmware=oneFirmware.replace(firmwarePrefix,"").replace(".dfu","");
                        try{
                            // Names whose version cannot be parsed throw here and are skipped.
                            if (FwVersionCompare(FwVersionOfOneFirmware,currentFirmwareVersion)>0){
                                currentFirmwareVersion=FwVersionOfOneFirmware;
                            }
                        }catch (Exception e){ }

                    }
                }
            }
        }catch (Exception e){ }
        return currentFirmwareVersion;
    }

    /**
     * forwards upgrade progress to the listener
     * @param progress current upgrade progress
     */
    public void onUpgradeProgress(int progress){
        if (mListener!=null){
            mListener.onProgress(progress);
        }
    }

    public String getSDKFirmwareVersion(String hardwareVersion){
        return getNewestFirmwareVersion(hardwareVersion);
    }
}
