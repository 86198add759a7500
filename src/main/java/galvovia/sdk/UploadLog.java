/*
 * Zips the ICL/sdk.txt log from external storage into ICL/sdk.zip and posts that zip as a
 * multipart form upload, all on a new background thread so the caller returns at once. upload
 * stores the preferences and logger in static fields before starting the thread, and the thread
 * reads them. compression runs first; if it fails the zip is deleted, so opening it for the upload
 * throws and the failure is only logged.
 */
package galvovia.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.brivitor.earthquakewarning.util.Util;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadLog {
	public static SharedPreferences pref_;
	private static Logger log_;
	
	public static void upload(final Context context){       
        pref_ = context.getSharedPreferences("galvovia.service", 0);
        log_ = LoggerFactory.getLogger(UploadLog.class);
        
    	Thread workThread = new Thread(new Runnable(){
        	@Override
        	public void run(){
        		// The uploaded name is the stored guid plus ".zip", or "log.zip" when no guid is
        		// stored.
        		String newName = pref_.getString("guid", "log");
        		newName += ".zip";
        		// A stored LoggingAddress preference replaces the built-in default upload address.
        		String actionUrl = pref_.getString("LoggingAddress",  Util.address("http://203.0.113.10:4000/other/file/upload"));
        		String uploadFile = Environment.getExternalStorageDirectory() + "/ICL/sdk.txt";
        		String oldFileName = Environment.getExternalStorageDirectory() + "/ICL/sdk.zip";
        		
        		// The source comes first and the target second, so compressedFile's oldFileName is
        		// the text log and newFileName is the zip.
        		compressedFile(uploadFile, oldFileName);

        		String end = "\r\n";
        		String twoHyphens = "--";
        		// This boundary must match the one in the Content-Type header; each part starts
        		// with "--*****" and the body ends with "--*****--".
        		String boundary = "*****";
        		HttpURLConnection con = null;
        		DataOutputStream ds = null;
        		FileInputStream fStream = null;
        		InputStream is = null;
        		try
        		{
	    			URL url = new URL(actionUrl);
	    			con=(HttpURLConnection) url.openConnection();

	    			con.setDoInput(true);
	    			con.setDoOutput(true);
	    			con.setUseCaches(false);

	    			con.setRequestMethod("POST");

	    			con.setRequestProperty("Connection", "Keep-Alive");
	    			con.setRequestProperty("Charset", "UTF-8");
	    			con.setRequestProperty("Content-Type","multipart/form-data;boundary="+boundary);

	    			ds = new DataOutputStream(con.getOutputStream());
	    			ds.writeBytes(twoHyphens+boundary + end);
	    			ds.writeBytes("Content-Disposition: form-data; "+"name=\"file1\";filename=\"" + newName + "\"" + end);
	    			// The blank line ends the part headers; the zip bytes follow directly.
	    			ds.writeBytes(end);
                  
	    			fStream = new FileInputStream(oldFileName);
                  
	    			int bufferSize = 1024;
	    			byte[] buffer = new byte[bufferSize];

	    			int length = -1;
	    			Log.d("galvovia.service", "从文件读取数据至缓冲区");
	    			// read returns -1 only at end of file, so every chunk of up to 1024 bytes is
	    			// copied with its real length.
	    			while((length = fStream.read(buffer)) != -1){
	    				ds.write(buffer, 0, length);
	    			}
	    			ds.writeBytes(end);
	    			ds.writeBytes(twoHyphens + boundary + twoHyphens + end);
                  
	    			fStream.close();
	    			ds.flush();
	    			Log.d("galvovia.service", "取得Response内容");
	    			is = con.getInputStream();
	    			int ch;
	    			StringBuffer b = new StringBuffer();
	    			while( ( ch = is.read() ) != -1 ) {
	    				b.append( (char)ch );
	    			}
	                
	    			log_.info("上传SDK日志成功");
	    			ds.close();
                
        		} catch (Exception e) {
        			// Any failure, including a missing zip or a bad URL, ends here and the thread
        			// finishes after logging.
        			log_.error("上传SDK日志失败" + e.getLocalizedMessage());
        		} finally {
        			// closeQuietly skips null streams and ignores close errors, so streams already
        			// closed on the success path are safe to close again.
        			IOUtils.closeQuietly(fStream);
        			IOUtils.closeQuietly(ds);
        			IOUtils.closeQuietly(is);
        			if (con != null) {
        				con.disconnect();
        			}
        		}
        	}
        });
    	workThread.start();
    }

	/**
	 * Writes a zip with one entry, named after the source file (for example "sdk.txt"), holding
	 * the source bytes copied in 2048-byte chunks.
	 */
	private static void compressedFile(String oldFileName, String newFileName){
		try {
			File inFile = new File(oldFileName);
			File outFile = new File(newFileName);
			FileInputStream in = new FileInputStream(inFile);
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outFile));

			out.putNextEntry(new ZipEntry(inFile.getName()));

			byte[] buffer = new byte[2048];
			int j = 0;
			while((j = in.read(buffer)) > 0){
				out.write(buffer, 0, j);
			}
			in.close();
			out.close();

		} catch (FileNotFoundException e) {
			Log.d("galvovia.service", "FileNotFoundException " + e.getMessage());
			// Deletes the partial or stale zip so the upload does not send old or broken data.
			new File(newFileName).delete();
			e.printStackTrace();
		} catch (IOException e) {
			Log.d("galvovia.service", "IOException " + e.getMessage());
			new File(newFileName).delete();
			e.printStackTrace();
		}
	}
}
