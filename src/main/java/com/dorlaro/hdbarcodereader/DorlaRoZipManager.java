/*
 * Extracts a zip archive embedded in a byte range of a larger buffer into a directory and reports
 * the first HTML or text entry. unZip writes the range to a file in the target directory, then
 * reopens it with ZipInputStream and writes each file entry beside it. While copying the first
 * .htm, .html or .txt entry, each read chunk is lowercased and searched for a speak element, whose
 * inner text is stored for GetSpeakableText, so that getter is only meaningful after unZip has
 * run. The result is the chosen entry name, prefixed with "*" when its content contains an html
 * tag, an empty string if no entry qualified, or null on any exception.
 */
package com.dorlaro.hdbarcodereader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DorlaRoZipManager {
    
    /**
     * Holds the lowercased text between the speak tags of the latest match; it stays empty until
     * unZip finds one and is not cleared between calls.
     */
    String m_speakableText="";

    public
    String  GetSpeakableText()
    {
        return m_speakableText;
    }
    
    /**
     * Compares only the text after the last dot, ignoring case: "Page.HTM" gives true, and a name
     * with no dot gives false.
     */
    static
    boolean FileExtensionIsHTML(String fileNm)
    {
        String sExt;
        
        int pos = fileNm.lastIndexOf(".");
        if(pos == -1)
            return false;
        
        sExt = fileNm.substring(pos + 1).toLowerCase();
        if(sExt.equals("htm") || sExt.equals("html"))
            return true;
        
        return false;
    }
    
    /**
     * Uses the same last-dot rule as the HTML check: "notes.TXT" gives true, "notes.txt.bak" gives
     * false.
     */
    static
    boolean FileExtensionIsTXT(String fileNm)
    {
        String sExt;
        
        int pos = fileNm.lastIndexOf(".");
        if(pos == -1)
            return false;
        
        sExt = fileNm.substring(pos + 1).toLowerCase();
        if(sExt.equals("txt"))
            return true;
        
        return false;
    }
    

    /**
     * sDir must already exist, because the archive file is written straight into it and only entry
     * parent folders are created later.
     */
    public String unZip(byte[] baBuf, int nOffset, int nEntryLen, String sDir) {

        FileOutputStream fop=null;
        ZipInputStream zis=null;
        try
        {
            int bytesRead=0;
            boolean isSpeakableEntry;

            // Create an output file to accept the entry.
            File file = new File(sDir, "Embedded.zip");
            fop = new FileOutputStream(file);
            // For example, nOffset=100 and nEntryLen=50 writes baBuf[100..149].
            fop.write(baBuf, nOffset, nEntryLen);
            // Closing before reopening makes sure every written byte reaches the file before it is
            // read back as a zip.
            fop.close();

            // Open the file.
            FileInputStream fis = new FileInputStream(file);
            zis = new ZipInputStream(fis);
            ZipEntry zipEntry = zis.getNextEntry();

            // Extract all entries.
            byte[] buffer = new byte[10240];
            // Stays empty until a speakable entry is chosen; the isEmpty test below keeps only the
            // first such entry.
            String fileNm = "";
            while(zipEntry != null)
            {
                // Open the entry in the zip file.
                String entryNm = zipEntry.getName();
                // Create an output file to accept the entry.
                File eFile = new File(sDir, entryNm);
                // Skip folder entries (a file's folders are made when it is written) and entries that
                // would be written outside the target directory.
                String dirPath = new File(sDir).getCanonicalPath() + File.separator;
                if(zipEntry.isDirectory() || !eFile.getCanonicalPath().startsWith(dirPath))
                {
                    zipEntry = zis.getNextEntry();
                    continue;
                }
                // Creates folders implied by the entry path, so "docs/a.txt" makes sDir/docs
                // first.
                eFile.getParentFile().mkdirs();
                fop = new FileOutputStream(eFile);
                isSpeakableEntry = false;
                if(fileNm.isEmpty() && (FileExtensionIsHTML(entryNm) || FileExtensionIsTXT(entryNm)))
                {
                    isSpeakableEntry = true;
                    fileNm = entryNm;
                }
                // Stream file to output file.
                Arrays.fill(buffer, (byte)0);
                while((bytesRead = zis.read(buffer)) > 0)
                {
                    fop.write(buffer, 0, bytesRead);
                    if(isSpeakableEntry == true)
                    {
                        String cstr = (new String(buffer)).toLowerCase();
                        // Get the content of the speakable element.
                        int posIni = cstr.indexOf("<speak>");
                        if(posIni >= 0)
                        {
                            int posEnd = cstr.indexOf("</speak>");
                            if(posEnd > posIni)
                            {
                                // Skips the seven characters of the opening tag: for
                                // "<speak>hi</speak>" at position 0, posIni becomes 7 and posEnd
                                // is 9, giving "hi".
                                posIni += 7;
                                m_speakableText = cstr.substring(posIni, posEnd);
                            }
                        }
                        // Check if it is HTML.
                        if(cstr.contains("<html>"))
                            fileNm = "*" + fileNm;  // HTML content
                    }
                    Arrays.fill(buffer, (byte)0);
                }
                fop.close();
                
                // Close this entry.
                zipEntry = zis.getNextEntry();
            }
            zis.closeEntry();
            zis.close();

            return fileNm;
            
        }
        catch (Exception ex)
        {
            Logger.getLogger(DorlaRoZipManager.class.getName()).log(Level.SEVERE, null, ex);
            // Close what the failure left open.
            try
            {
                if(fop != null) fop.close();
                if(zis != null) zis.close();
            }
            catch (Exception e) {}
            // Null marks failure, distinct from the empty string returned when no entry qualified.
            return null;
        }
    }


}
