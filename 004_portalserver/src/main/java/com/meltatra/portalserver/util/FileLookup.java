package com.meltatra.portalserver.util;

import java.io.File;
import java.util.StringTokenizer;

public class FileLookup {
	/**
	 * Debug messages are switched on for this class as soon as it is loaded.
	 */
	private static Debug debug = Debug.getInstance("FileLookup");

	static {
		debug.setDebug();
	}

	/**
	 * Returns string to append to path name so that ancestors of leaf node are
	 * included.
	 */
	private static String buildClientPath(String[] pathKeys, int numNodes) {
		// Joins the first numNodes keys, each preceded by a separator. For ["a","b"] and 2 this
		// gives "/a/b"; for 0 it gives "".
		StringBuffer clientPath = new StringBuffer();
		for (int i = 0; i < numNodes; i++) {
			clientPath.append(File.separator).append(pathKeys[i]);
		}
		return clientPath.toString();
	}

	/**
	 * Split the client path into it's keys and store in an array
	 */
	private static String[] getClientPathKeys(String clientPath) {
		// StringTokenizer drops empty tokens, so "a//b" and "/a/b/" both yield ["a","b"].
		StringTokenizer clientPathTokenizer = new StringTokenizer(clientPath,
				File.separator);
		int numPathKeys = clientPathTokenizer.countTokens();
		String[] pathKeys = new String[numPathKeys];
		for (int i = 0; i < numPathKeys; i++) {
			pathKeys[i] = clientPathTokenizer.nextToken();
		}
		return pathKeys;
	}

	/**
	 * Returns the first of the ordered path files that exists under the
	 * custom root directory, or null if none exists.
	 */
	public static File getFirstExisting(String clientName, String locale,
			String contentSubtype, String clientPath, String fileName,
			String customRoot) throws FileLookupException {

		// Throws FileLookupException when fileName is null, before any file is checked.
		File[] orderedPaths = null;
		orderedPaths = getOrderedPaths(clientName, locale, contentSubtype,
				clientPath, fileName);
		int numOrderedPaths = orderedPaths.length;
		File finalFile = null;

		for (int i = 0; i < numOrderedPaths; i++) {
			if (debug.messageEnabled()) {
				debug.message("orderedPath[" + i + "]="
						+ orderedPaths[i].toString());
			}

			// Each candidate is resolved under customRoot, and the first that exists wins. Order
			// therefore sets priority.
			File tempFile = new File(customRoot, orderedPaths[i].toString());

			if (tempFile.exists()) {
				finalFile = tempFile;
				if (debug.messageEnabled()) {
					debug.message("returning file=" + finalFile.toString());
				}
				break;
			}
		}

		// Null when no candidate exists.
		return finalFile;
	}

	/**
	 * returns array of files in order of use file lookup mechanism.
	 * 
	 * @throws FileLookupException
	 *             if the filename is null
	 */
	public static File[] getOrderedPaths(String clientName, String locale,
			String contentSubtype, String clientPath, String fileName)
			throws FileLookupException {
		if (fileName == null) {
			debug.error("FileLookup.getOrderedPaths():Filename was null");
			throw new FileLookupException("filename is null");
		}
		if (debug.messageEnabled()) {
			debug.message("getting ordered paths for =" + clientName + locale
					+ contentSubtype + clientPath + fileName);
		}
		// Without a client path, there is one candidate for each combination of the defined parts.
		if (clientPath == null) {
			/*
			 * contentSubComponents are the pieces of the clientName_locale,and
			 * contentSubtype for which we might be looking for the file.
			 */
			int numContentSubtypeComponents = 1;
			boolean clientIsDefault = false;
			if (clientName == null) {
				clientIsDefault = true;
			} else if (clientName.equals("default")) {
				clientIsDefault = true;
			} else {
				numContentSubtypeComponents *= 2;
				clientIsDefault = false;
			}

			boolean localeDefined = false;
			if (locale == null || locale.length() == 0) {
				localeDefined = false;
			} else {
				localeDefined = true;
				numContentSubtypeComponents *= 2;
			}
			boolean contentSubtypeDefined = false;
			if (contentSubtype == null || contentSubtype.length() == 0) {
				contentSubtypeDefined = false;
			} else {
				contentSubtypeDefined = true;
				numContentSubtypeComponents *= 2;
			}

			// The size must equal the number of entries added below, or indx overflows or nulls
			// remain.
			File[] orderedPaths = new File[numContentSubtypeComponents];

			int indx = 0;

			String contentSubtypePrefix = null;
			if (!clientIsDefault) {
				contentSubtypePrefix = clientName;

				/* file of form myapplicationName_locale/filename */
				if (localeDefined) {

					/*
					 * files of form
					 * myapplicationName_locale/contentSubtype/filename
					 */
					if (contentSubtypeDefined) {
						contentSubtypePrefix = clientName + "_" + locale
								+ File.separator + contentSubtype;
						orderedPaths[indx++] = new File(
								contentSubtypePrefix, fileName);
					}
					contentSubtypePrefix = clientName + "_" + locale;
					orderedPaths[indx++] = new File(contentSubtypePrefix,
							fileName);
				}

				if (contentSubtypeDefined) {
					// the content subtype is in this directory
					contentSubtypePrefix = clientName + File.separator
							+ contentSubtype;

					orderedPaths[indx++] = new File(contentSubtypePrefix,
							fileName);
					// files of form myapplicationName/contentSubtype/filename
				}
				// files of form myapplicationName/filename
				orderedPaths[indx++] = new File(clientName, fileName);
			}

			/* Files of form default/filename */
			contentSubtypePrefix = "default";

			if (localeDefined) {
				/* files of form default_locale/contentSubtype/filename */
				if (contentSubtypeDefined) {
					contentSubtypePrefix = "default" + "_" + locale
							+ File.separator + contentSubtype;
					// the content subtype is in this directory
					orderedPaths[indx++] = new File(contentSubtypePrefix,
							fileName);
				}
				contentSubtypePrefix = "default" + "_" + locale;
				orderedPaths[indx++] = new File(contentSubtypePrefix, fileName);
			}

			if (contentSubtypeDefined) {
				contentSubtypePrefix = "default" + File.separator
						+ contentSubtype;

				orderedPaths[indx++] = new File(contentSubtypePrefix, fileName);
				// files of form default/contentSubtype/filename
			}

			// The plain default/fileName entry is always last, so it is the final fallback.
			orderedPaths[indx++] = new File("default", fileName);
			return orderedPaths;
		}

		int numContentSubtypeComponents = 1;

		boolean clientIsDefault = false;
		if (clientName == null) {
			clientIsDefault = true;
		} else if (clientName.equals("default")) {
			clientIsDefault = true;
		} else {
			numContentSubtypeComponents *= 2;
			clientIsDefault = false;
		}

		boolean localeDefined = false;
		if (locale == null || locale.length() == 0) {
			localeDefined = false;
		} else {
			localeDefined = true;
			numContentSubtypeComponents *= 2;
		}
		boolean contentSubtypeDefined = false;
		if (contentSubtype == null || contentSubtype.length() == 0) {
			contentSubtypeDefined = false;
		} else {
			contentSubtypeDefined = true;
			numContentSubtypeComponents *= 2;
		}

		String[] pathKeys = getClientPathKeys(clientPath);
		int numClientPathKeys = pathKeys.length;
		// Each prefix is tried once for every depth of the client path. For "a/b" that is depth 2,
		// 1 and 0, giving 3 entries per prefix.
		File[] orderedPaths = new File[numContentSubtypeComponents
				* (numClientPathKeys + 1)];

		int indx = 0;

		String contentSubtypePrefix = null;
		if (!clientIsDefault) {

			contentSubtypePrefix = clientName;

			/* files of form myapplicationClient_locale/filename */
			if (localeDefined) {

				/*
				 * files of form myapplicationClient_locale/contentSubtype/filename
				 */
				if (contentSubtypeDefined) {
					contentSubtypePrefix = clientName + "_" + locale
							+ File.separator + contentSubtype;
					// the content subtype is in this directory
					for (int i = numClientPathKeys; i >= 0; i--) {
						String dirName = contentSubtypePrefix + File.separator
								+ buildClientPath(pathKeys, i);
						orderedPaths[indx++] = new File(dirName, fileName);
					}
				}
				contentSubtypePrefix = clientName + "_" + locale;
				for (int i = numClientPathKeys; i >= 0; i--) {
					String dirName = contentSubtypePrefix + File.separator
							+ buildClientPath(pathKeys, i);
					orderedPaths[indx++] = new File(dirName, fileName);
					// files of form myapplicationName_locale/filename
				}
			}

			if (contentSubtypeDefined) {
				// the content subtype is in this directory
				contentSubtypePrefix = clientName + File.separator
						+ contentSubtype;
				for (int i = numClientPathKeys; i >= 0; i--) {
					String dirName = contentSubtypePrefix + File.separator
							+ buildClientPath(pathKeys, i);
					orderedPaths[indx++] = new File(dirName, fileName);
					// files of form myapplicationName/contentSubtype/filename
				}
			}

			// files of form myapplicationName/filename
			contentSubtypePrefix = clientName;
			for (int i = numClientPathKeys; i >= 0; i--) {
				String dirName = contentSubtypePrefix + File.separator
						+ buildClientPath(pathKeys, i);
				orderedPaths[indx++] = new File(dirName, fileName);
			}
		}

		/* Files of form default/filename */
		contentSubtypePrefix = "default";

		if (localeDefined) {
			/* files of form default_locale/contentSubtype/filename */
			if (contentSubtypeDefined) {
				contentSubtypePrefix = "default" + "_" + locale
						+ File.separator + contentSubtype;
				// the content subtype is in this directory
				for (int i = numClientPathKeys; i >= 0; i--) {
					String dirName = contentSubtypePrefix + File.separator
							+ buildClientPath(pathKeys, i);
					orderedPaths[indx++] = new File(dirName, fileName);
				}
			}
			contentSubtypePrefix = "default" + "_" + locale;
			for (int i = numClientPathKeys; i >= 0; i--) {
				String dirName = contentSubtypePrefix + File.separator
						+ buildClientPath(pathKeys, i);
				orderedPaths[indx++] = new File(dirName, fileName);
				// files of form default_locale/filename
			}
		}

		if (contentSubtypeDefined) {
			contentSubtypePrefix = "default" + File.separator + contentSubtype;
			for (int i = numClientPathKeys; i >= 0; i--) {
				String dirName = contentSubtypePrefix + File.separator
						+ buildClientPath(pathKeys, i);
				orderedPaths[indx++] = new File(dirName, fileName);
				// files of form default/contentSubtype/filename
			}
		}

		contentSubtypePrefix = "default";
		for (int i = numClientPathKeys; i >= 0; i--) {
			String dirName = contentSubtypePrefix + File.separator
					+ buildClientPath(pathKeys, i);
			orderedPaths[indx++] = new File(dirName, fileName);
		}
		return orderedPaths;
	}
}
