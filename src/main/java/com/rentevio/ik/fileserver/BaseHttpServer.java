package com.rentevio.ik.fileserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLConnection;

import fi.iki.elonen.NanoHTTPD;

/**
 * Serves the files under rootDir, and none outside it, over HTTP on its port.
 */
public class BaseHttpServer extends NanoHTTPD {
    private final File rootDir;

    public BaseHttpServer(int port, File rootDir) {
        super(port);
        this.rootDir = rootDir;
    }

    @Override
    public Response serve(IHTTPSession session) {
        File file = new File(rootDir, session.getUri());
        try {
            // Canonical paths undo ".." and links. The separator keeps a sibling such as rootDir +
            // "x" out, and the root itself is not a file.
            if (file.isFile() && file.getCanonicalPath().startsWith(rootDir.getCanonicalPath() + File.separator)) {
                String mime = URLConnection.guessContentTypeFromName(file.getName());
                // A name with no known type is sent as raw bytes.
                return newFixedLengthResponse(Response.Status.OK, mime != null ? mime : "application/octet-stream",
                        new FileInputStream(file), file.length());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Any miss or IO error gets 404.
        return newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not Found");
    }
}
