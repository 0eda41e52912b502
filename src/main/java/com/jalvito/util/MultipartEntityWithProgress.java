/*
 * Extends a multipart HTTP entity so that writing its body reports upload progress. writeTo wraps
 * the target stream in a CountingOutputStream, which counts the bytes passed through and calls the
 * ProgressListener each time the whole-number percentage changes.
 */
package com.jalvito.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class MultipartEntityWithProgress extends MultipartEntity {

	private final ProgressListener listener;

	public MultipartEntityWithProgress(final ProgressListener listener) {
		super();
		this.listener = listener;
	}

	public MultipartEntityWithProgress(final HttpMultipartMode mode, final ProgressListener listener) {
		super(mode);
		this.listener = listener;
	}

	public MultipartEntityWithProgress(final HttpMultipartMode mode, final String boundary, final Charset charset,
			final ProgressListener listener) {
		super(mode, boundary, charset);
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		// The total is taken from getContentLength before writing; when it is zero or negative the
		// stream still writes but never reports progress.
		super.writeTo(new CountingOutputStream(outstream, this.listener, this.getContentLength()));
	}

	public interface ProgressListener {
		void progressChanged(int progress );
	}

	public static class CountingOutputStream extends FilterOutputStream {

		public CountingOutputStream(OutputStream out, ProgressListener listener, long contentSize) {
			super(out);
			this.listener = listener;
			this.transferred = 0;
			this.totalSize = contentSize;
			this.progress = 0;
		}

		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			transferred += len;
			// Integer division gives whole percents, so the listener fires at most once per step;
			// e.g. with a total of 2000, 1010 bytes gives 50, writes up to 1019 bytes stay at 50
			// and are not reported, and 1020 gives 51.
			if(totalSize > 0 && transferred * 100 / totalSize != progress) {
				progress = (int) (transferred * 100 / totalSize);
				if(listener != null)
					listener.progressChanged(progress);
			}
		}

		public void write(int b) throws IOException {
			out.write(b);
			transferred++;
			if(totalSize > 0 && transferred * 100 / totalSize != progress) {
				progress = (int) (transferred * 100 / totalSize);
				if(listener != null)
					listener.progressChanged(progress);
			}
		}
		private final ProgressListener listener;
		private long transferred;
		private long totalSize;
		private int progress;
	}
}
