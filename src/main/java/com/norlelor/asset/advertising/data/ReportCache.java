/*
 * Keeps one JSON statistics report per ad view id in a file named AdStatistics.json, inside a
 * per-id subfolder of the private tietoAdview app directory. Each static method rebuilds that same
 * path from the Context and id, so saving, checking, loading and deleting all refer to one file. A
 * save replaces any earlier report. Save and load log I/O exceptions instead of throwing them, and
 * a failed load returns null.
 */
package com.norlelor.asset.advertising.data;

import android.content.Context;

import com.norlelor.asset.advertising.shard.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class ReportCache {

   private static final int REPORT_BUFFERSIZE = 1024;
   private static final String LOG_TAG = "ReportCache";
   private static final String AD_FOLDER_NAME = "tietoAdview";
   private static final String STATISTICS_FILE_NAME = "AdStatistics.json";
 
   
   public static void saveReportToFile(Context context, String adViewId, String jsonReport)
   {
     
      File folder = new File(context.getDir(AD_FOLDER_NAME, Context.MODE_PRIVATE), adViewId);
      // mkdir returns false when the folder already exists, so isDirectory covers that case; if
      // both are false, nothing is written or logged.
      if(folder.mkdir() || folder.isDirectory())
      {
         File statisticsFile = new File(folder, STATISTICS_FILE_NAME);

         try {
             // Opening without append truncates the file, so each save overwrites the previous
             // report rather than adding to it.
             FileOutputStream fos = new FileOutputStream(statisticsFile);
             // Uses the platform default charset, as the InputStreamReader in loadReportFile does,
             // so writing and reading decode the same way.
             OutputStreamWriter osWriter = new OutputStreamWriter(fos);
             osWriter.write(jsonReport);
             osWriter.flush();
             osWriter.close();
             fos.close();
            
        } catch (FileNotFoundException e) {
           LogUtil.e(LOG_TAG, "file not found" + e.toString());
        } catch (IOException e) {
           LogUtil.e(LOG_TAG, "file io exception" + e.toString());
        }   
      }
     
      
   }
   
   public static void deleteReportFile(Context context, String adViewId)
   {
      File reportFile = new File(new File(context.getDir(AD_FOLDER_NAME, Context.MODE_PRIVATE), adViewId), STATISTICS_FILE_NAME);
      // delete returns false when there is no report, and then nothing is logged.
      if ( reportFile.delete() )
         LogUtil.d(LOG_TAG, "Delete Report File");
   }
   
   public static boolean findCachedReport(Context context, String adViewId)
   {
      File file = new File(context.getDir(AD_FOLDER_NAME, Context.MODE_PRIVATE), adViewId);
      // list() returns null when the per-id folder was never created, which yields false.
      String[] fileNameList = file.list();
      if(fileNameList!=null)
      {
         for(int i = 0; i < fileNameList.length; i++)
         {
            if(fileNameList[i].equals(STATISTICS_FILE_NAME))
            {
               LogUtil.d(LOG_TAG, "find report in cache ");
               return true;
            }  
         }
      }
      return false;    
   }
   
   public static String loadReportFile(Context context, String adViewId)
   {
      String jsonReport = null;
      // Read in chunks of 1024 chars until the end of the file.
      char[] jsonReportbuf = new char[REPORT_BUFFERSIZE];
      String absoluteFileName = new File(context.getDir(AD_FOLDER_NAME, Context.MODE_PRIVATE), adViewId).getAbsolutePath() + "/" + STATISTICS_FILE_NAME;
      try {
         FileInputStream fis = new FileInputStream(absoluteFileName);      
         InputStreamReader isr = new InputStreamReader(fis);
         StringBuilder report = new StringBuilder();
         int length;
         // read returns -1 at the end; only the chars actually read are appended, e.g. a 2500-char
         // file is read as 1024, 1024 and 452.
         while ((length = isr.read(jsonReportbuf)) != -1) {
            report.append(jsonReportbuf, 0, length);
         }
         jsonReport = report.toString();
         isr.close();
         fis.close();
      }catch (FileNotFoundException e){
          LogUtil.e(LOG_TAG, " loadReportFile FileNotFoundException e=" + e.toString());
      }catch (IOException e){
          LogUtil.e(LOG_TAG, " loadReportFile IOException e=" + e.toString());
      }
      
      // Null when the file is missing or reading fails; an empty file gives an empty string.
      return jsonReport;
   }
}
