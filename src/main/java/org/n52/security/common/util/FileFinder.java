package org.n52.security.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Finds a file by its name in the file system, else as a class-path resource.
 */
public class FileFinder {

    private String m_fileName;

    public FileFinder(String fileName) {
        m_fileName = fileName;
    }

    /**
     * @throws IllegalArgumentException if the file is found neither in the file system nor on the class path
     */
    public InputStream getInputStream() {
        File file = new File(m_fileName);
        try {
            if (file.isFile()) {
                return new FileInputStream(file);
            }
        } catch (FileNotFoundException e) {
            throw new IllegalArgumentException("can't read file <" + m_fileName + ">: " + e, e);
        }
        String resource = m_fileName.startsWith("/") ? m_fileName.substring(1) : m_fileName;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        InputStream instream = loader == null ? null : loader.getResourceAsStream(resource);
        if (instream == null) {
            instream = FileFinder.class.getClassLoader().getResourceAsStream(resource);
        }
        if (instream == null) {
            throw new IllegalArgumentException("file <" + m_fileName + "> not found in file system or class path");
        }
        return instream;
    }
}
