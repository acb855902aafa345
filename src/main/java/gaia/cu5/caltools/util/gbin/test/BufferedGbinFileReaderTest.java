/*
 * Reads every gbin file in a test data directory through the buffered reader, with at most three
 * files queued and a three-thread pool doing the reading and deserialisation, and logs each file
 * name. The loop makes one next call per listed file, since hasNext counts the files already
 * handed out.
 */
package gaia.cu5.caltools.util.gbin.test;

import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservationVo;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.gbin.BufferedGbinFileReader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BufferedGbinFileReaderTest extends CalibrationToolsTestCase {

    protected Logger logger = LoggerFactory.getLogger(BufferedGbinFileReaderTest.class);
    
    @Test
    public void testNominal() throws InterruptedException, ExecutionException {
        String gbinDirPath = "data/test/CCD/DETERMINATION/AO";
        // The false flag limits the listing to the directory itself, not its subdirectories.
        Collection<File> gbinFiles = FileUtils.listFiles(new File("data/test/CCD/DETERMINATION/AO"), new String[] {"gbin"}, false);
        List<File> gbinFileList = new ArrayList<>(gbinFiles);
        
        int maxFilesInMemory = 3; 
        BufferedGbinFileReader<AstroObservationVo> reader = new BufferedGbinFileReader<AstroObservationVo>(gbinFileList, 3, Executors.newFixedThreadPool(3));
        while (reader.hasNext()) {
            // Blocks until the head file is deserialised; a file that failed to read or
            // deserialise still comes back, with null records.
            BufferedGbinFileReader.FileInfo<AstroObservationVo> info = reader.next();
            logger.info("Read " + info.getFile().getName());
            info.getFileRecs();
        }
    }
}
