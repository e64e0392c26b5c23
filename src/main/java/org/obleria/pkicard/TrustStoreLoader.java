package org.obleria.pkicard;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.eac.EACCertificateHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the trust anchors: the CVCs of root CAs that device certificate chains must end in.
 */
public class TrustStoreLoader {

	private static final Logger logger = LoggerFactory.getLogger(TrustStoreLoader.class);

	/**
	 * A shared static list. It is accessed only through the synchronized methods, under the class
	 * lock.
	 */
	private static final List<EACCertificateHolder> trustAnchors = new ArrayList<>();

	/**
	 * Load every CVC file of a directory as trust anchor. Files that are no CVC are skipped.
	 *
	 * @param dir the directory
	 */
	public static synchronized void loadTrustStore(File dir) {
		// listFiles returns null when dir is not a readable directory. In that case nothing is
		// loaded.
		File[] files = dir.listFiles(File::isFile);
		if (files == null) {
			return;
		}
		for (File file : files) {
			try {
				// Loading the same directory twice adds its anchors twice. Duplicates are not
				// filtered.
				trustAnchors.add(new EACCertificateHolder(Files.readAllBytes(file.toPath())));
				logger.info("Trust anchor {} loaded", file.getName());
			} catch (IOException | RuntimeException e) {
				logger.warn("No CVC in " + file, e);
			}
		}
	}

	/**
	 * @return the loaded trust anchors, empty if none are loaded
	 */
	public static synchronized List<EACCertificateHolder> getTrustAnchors() {
		// Returns a copy, so callers can neither change the anchors nor see a load in progress.
		return new ArrayList<>(trustAnchors);
	}
}
