/*
 * Downloads a URL into a named file under downloadFolder and blocks the calling thread until the
 * file is written. DownLoadFile first makes sure the folder exists, then getFile records the URL
 * and runs getDataSource. getDataSource checks that the target stays inside the folder, records
 * its path and copies the response stream to disk. getFile catches and logs any exception, so the
 * caller gets no result to tell success from failure.
 */
package cn.zenvora.actionblog_per;

import android.app.Activity;
import android.app.ProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Static download helper. Saves a URL into downloadFolder on the caller's thread.
 */
public class DownloadFile extends Activity{
	static ProgressDialog m_pDialog;
	static public String downloadFolder = "/sdcard/qznote/MyDownload";
	/**
	 * Both paths are static, so each download overwrites the values left by the one before.
	 */
	static String currentFilePath = "";   //当前下载的文件路径
	static String currentTempFilePath = ""; //当前下载到的本地文件的路径
	static public String downloadurl = System.getProperty("actionblog.server", "http://files.example/");
	/*下载文件
	 * url 文件路径
	 * filename 文件名
	 */
	public static void DownLoadFile(String url,String filename){
		// bifExistFolder returns true only when it had to create the folder; that branch just
		// logs, and the download goes ahead either way.
		if(bifExistFolder(downloadFolder)){
			Log.v("bifExistFolder error");
		}
		getFile(url,filename);
		
	}
	
	private static void getFile(final String url,final String filename){
		  try{
	        currentFilePath = url;
	        // On the caller's thread, so the file is complete when DownLoadFile returns and the
	        // caller opens it.
	        getDataSource(url,filename);
	        }catch(Exception e){
	      		Log.v("getDataSource error");
	    		e.printStackTrace();
	        }
	      }

	private static void getDataSource( String urlPath,String filename ) throws Exception{
		URL myURL = new URL( urlPath );
		URLConnection conn = myURL.openConnection();
		conn.connect();
		InputStream is = conn.getInputStream();
		if ( is == null ){
			throw new RuntimeException("文件为空");
		}
		FileOutputStream fos = null;
		try{
			File myTempFile = new File( downloadFolder, filename );
			// Rejects names that escape the folder before any file is opened. For example, "../x"
			// resolves to the parent directory and fails the prefix check.
			if ( !isInsideFolder( downloadFolder, myTempFile ) ){
				throw new RuntimeException("文件名无效");
			}
			currentTempFilePath = myTempFile.getAbsolutePath();
			fos = new FileOutputStream( myTempFile );
			int numread=0;
			byte buf[] = new byte[128];
			// Copies the stream in 128-byte chunks until read returns -1 at the end of the stream;
			// a 0 also stops the loop.
			do{
				numread = is.read(buf);
				if(numread <=0)
					break;
				else
					fos.write( buf, 0, numread ); 
			}while( true );
		}finally{
			// Both streams are closed on success and on failure midway.
			if ( fos != null )
				fos.close();
			is.close();
		}
	}
	
	// 判断文件是否位于指定文件夹内
	private static boolean isInsideFolder(String folder, File file) throws Exception{
		String base = new File(folder).getCanonicalPath();
		String target = file.getCanonicalPath();
		// Canonical paths resolve ".." and symbolic links first. The trailing separator then stops
		// a sibling such as MyDownload2 from passing as inside MyDownload.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}
	
	// 文件夹不存在时创建，创建成功返回true
		private static boolean bifExistFolder(String strFolder){
			File f = new File(strFolder);
			if(!f.exists()) {
				if(f.mkdirs()) {
					return true;
				}else {
					return false;
				}
			}else {
				return false;
			}		
		}
}
