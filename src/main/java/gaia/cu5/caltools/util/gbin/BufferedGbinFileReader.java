package gaia.cu5.caltools.util.gbin;

import gaia.cu1.tools.dal.gbin.GbinFactory;
import gaia.cu1.tools.dal.gbin.GbinReader;
import gaia.cu1.tools.dm.GaiaRoot;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provide a simple means to read a list of gbin files, while keeping a limited 
 * number of files in memory.
 */
public class BufferedGbinFileReader<T extends GaiaRoot> {
    /** instance of logger */
    protected Logger logger = LoggerFactory.getLogger(BufferedGbinFileReader.class.getCanonicalName());

    private final List<File> files;
    private final int numFiles;
    private int numProcessedFiles = 0;
    private final ExecutorService exec;
    /**
     * Each entry is a submitted deserialisation job. Capacity is maxFilesInMemory, so put() blocks
     * the reader once that many files wait. Futures are queued in list order, so next() returns
     * files in that order even if jobs finish out of order.
     */
    private final BlockingQueue<Future<FileInfo<T>>> jobQueue;
    private final boolean debugEnabled;

    /**
     * Construct a reader object that reads the gbin files in the list in another
     * thread. The reading and the deserialisation are both done asynchronously
     * on the given executor; the {@link #next()} method waits until the next file
     * has been deserialised. At most maxFilesInMemory files are queued at once.
     * 
     * @param files the list of files
     * @param maxFilesInMemory the maximum number of raw files to keep in memory
     * @param exec the executor used for reading and deserialising the files
     */
    public BufferedGbinFileReader(List<File> files, int maxFilesInMemory, ExecutorService exec) {
        this.files = files;
        this.numFiles = files.size();
        this.exec = exec;
        // ArrayBlockingQueue throws IllegalArgumentException for a capacity below 1, so
        // maxFilesInMemory must be at least 1.
        this.jobQueue = new ArrayBlockingQueue<>(maxFilesInMemory);
        // The Reader occupies one executor thread for the whole run. Deserialisation jobs need at
        // least one more thread, or they are never started.
        this.exec.execute(new Reader());
        this.debugEnabled = logger.isDebugEnabled();
    }

    /**
     * Have we iterated over all files?
     * @return true if we have not iterated over all files yet, i.e. if we can safely call next(); false otherwise
     */
    public boolean hasNext() {
        // Counts files handed out by next(), not files read.
        return numProcessedFiles < numFiles;
    }

    /**
     * A file info holder. It collects everything that we need to know
     * regarding a file: the file itself, its raw bytes and the records
     * deserialised from it.
     * 
     * @param <T> the gaia {@code GaiaRoot} type contained in the gbin.
     */
    public static class FileInfo<T extends GaiaRoot> {
        private File file;
        private byte[] fileBytes;
        private List<T> fileRecs;

        /** @return the file object */
        public File getFile() {
            return file;
        }
        /** 
         * Set the file object
         * @param file the file object to set
         */
        public void setFile(File file) {
            this.file = file;
        }
        
        /** @return the byte content of this file object */
        public byte[] getFileBytes() {
            return fileBytes;
        }
        /** 
         * Set the byte content of this file object
         * @param fileBytes the byte content to set
         */
        public void setFileBytes(byte[] fileBytes) {
            this.fileBytes = fileBytes;
        }
        /** @return the list of {@code GaiaRoot} type objects contained in this file */
        public List<T> getFileRecs() {
            return fileRecs;
        }
        /**
         * Store the list of {@code GaiaRoot} type objects
         * @param fileRecs the list of {@code GaiaRoot} type objects to store
         */
        public void setFileRecs(List<T> fileRecs) {
            this.fileRecs = fileRecs;
        }        
    }
    
    /**
     * A file reader that reads the files in turn and  
     * uses the executor to schedule a byte-to-record processing job.
     * The blocking queue limits how many files are read ahead.
     */
    private class Reader implements Runnable {

        @Override
        public void run() {
            for (File file : files) {
                try {
                    FileInfo<T> info = new FileInfo<T>();
                    info.setFile(file);
                    try {
                        info.setFileBytes(readFile(file));
                    } catch (IOException e) {
                        // A file that fails to read is logged and still queued, with no records,
                        // so that next() returns one entry for each file that hasNext() counts.
                        logger.error("Unable to read " + file.getName(), e);
                    }
                    if (debugEnabled && jobQueue.remainingCapacity() == 0 && !jobQueue.peek().isDone()) {
                        logger.debug("Queue is full and head job is still running - consider increasing maxFilesInMemory");
                    }
                    
                    // put() blocks while the queue is full; this is what bounds read-ahead. The
                    // bytes of the file just read are already held while it waits, so one more raw
                    // file than the capacity can be in memory.
                    jobQueue.put(info.getFileBytes() == null ? CompletableFuture.completedFuture(info) : exec.submit(new DeserTask(info)));
                } catch (InterruptedException e) {
                    // Interrupted while waiting for room in the queue: this file is not queued.
                    logger.error("Unable to read " + file.getName(), e);
                }
            }
        }
        
        /**
         * Read fully the given file 
         * @param file the file to read 
         * @return the read data
         * @throws IOException in case of read error
         */
        private byte[] readFile(File file) throws IOException {
            InputStream in = new FileInputStream(file);
            // The length is cast to int, so the buffer size assumes the file is under 2 GiB.
            int size = (int) file.length();
            byte[] data = new byte[size];
            in.read(data, 0, size);
            in.close();
            
            return data;
        }
    }
    
    /**
     * Deserialise the bytes into records 
     */
    protected class DeserTask implements Callable<FileInfo<T>> {

        private final FileInfo<T> info;

        /**
         * Construct a deserialisation task 
         * @param info the file data info
         */
        public DeserTask(FileInfo<T> info) {
            this.info = info;
        }
        
        @Override
        public FileInfo<T> call() throws Exception {
            byte[] fileBytes = info.getFileBytes();
            try (GbinReader<T> reader = GbinFactory.getGbinReader(new ByteArrayInputStream(fileBytes))) {
                List<T> recs = new ArrayList<>();
                reader.readAllToList(recs);
                info.setFileRecs(recs);
                // Raw bytes are released once records exist, so only undecoded files keep their
                // bytes in memory.
                info.setFileBytes(null);
            } catch (Exception e) {
                // Errors are logged, not rethrown. The FileInfo is still returned, with fileRecs
                // null and the bytes kept, and next() gets no ExecutionException for it.
                logger.error("Unable to deserialize " + info.getFile().getName(), e);
            }
            
            return info;
        }
    }
    
    /**
     * Return the processed info stored in the next file in line. This is 
     * the look-ahead version: files further down the list are read and 
     * deserialised in the background while this method waits for the 
     * head of the queue.
     * @return the next processed file info
     * @throws InterruptedException 
     * @throws ExecutionException 
     */
    public FileInfo<T> next() throws InterruptedException, ExecutionException {
        if (debugEnabled && jobQueue.isEmpty()) {
            logger.debug("Waiting for file read...");
        }
        
        // Waits for the reader to queue the next job. Taking it frees a slot, which lets the
        // reader read one more file ahead.
        Future<FileInfo<T>> head = jobQueue.take();

        if (debugEnabled && !head.isDone()) {
            logger.debug("Waiting for file deserialization...");
        }

        // Waits for this file's deserialisation to finish.
        FileInfo<T> next = head.get();
        numProcessedFiles++;        
        return next;
    }

}
