/*
 * Caches SWT images under string keys, taken either from image resources found on the classpath or
 * from Windows shell icons obtained through Win32.SHGetFileInfo. Every read and write of the cache
 * map is synchronized on the map itself, and a miss loads and stores the image inside that same
 * lock. The lifecycle drives a warm-up: doStart schedules a one-shot timer task that preloads the
 * icons of three Office example documents, and doStop cancels that task and disposes every cached
 * image. Resource images are keyed by canonical path, while shell icons are keyed by extension,
 * size flag, overlay state and selection.
 */
package com.jalteza.infrastructure.ui.util;

import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;
import com.jalteza.infrastructure.os.windows.SHFILEINFO;
import com.jalteza.infrastructure.os.windows.Win32;
import com.jalteza.infrastructure.os.windows.Win32Impl;
import com.jalteza.infrastructure.util.TimerService;
import com.jalteza.util.Verify;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.widgets.Display;

import standin.win32.Icons;

public class WindowsImageCache extends ManagedLifeCycleImpl implements ImageCache {
    private static final Logger logger = Logger.getLogger(WindowsImageCache.class);
    /**
     * Classpath resource names, resolved through getFileForImage, whose shell icons stand in for
     * every file of the same extension.
     */
    private static final String WORD_EXAMPLE_DOC_NAME = "icon.doc";
    private static final String EXCEL_EXAMPLE_DOC_NAME = "icon.xls";
    private static final String POWERPOINT_EXAMPLE_DOC_NAME = "icon.ppt";
    private static final String UNKNOWN_EXAMPLE_DOC_NAME = "iconUnknown";
    private static final String KEY_SEPARATOR = "_";
    /**
     * Appended to the canonical-path key when transparency is requested, so one file can have two
     * separate cache entries.
     */
    private static final String KEY_TRANSPARENCY = "_transparency";
    
    /**
     * Compared against the upper-cased file name, so the match ignores case.
     */
    private static final String EXTENSION_GIF = ".GIF";

    // these need to be the same names as in WindowsFileSystem.java
    private static final SystemFolderInfo desktopInfo = new SystemFolderInfo("Desktop",0);
    /**
     * Each entry pairs a system folder name with the int that getCSIDLFromFile returns for it; the
     * names must equal the strings WindowsFileSystem.getSystemFolderName produces.
     */
    private static final SystemFolderInfo myDocumentsInfo = new SystemFolderInfo("My Documents",0x0005);
    private static final SystemFolderInfo myComputerInfo = new SystemFolderInfo("My Computer",0x0011);
    private static final SystemFolderInfo myNetworkPlacesInfo = new SystemFolderInfo("My Network Places",0x0012);
    
    /**
     * getCSIDLFromFile searches this array in order and stops at the first name that matches.
     */
    private static SystemFolderInfo[] folderInfoArray = { desktopInfo, 
    	myDocumentsInfo, 
    	myComputerInfo, 
    	myNetworkPlacesInfo	
    };
    
    private static class SystemFolderInfo {
    	String name = null;
    	int csidl = 0;

		SystemFolderInfo(String name, int csidl) {
			this.name = name;
			this.csidl = csidl;
		}
    }
           
    // Key is String, value is Image
    private Map cache = new TreeMap(); 

    /**
     * Prefixed directly to resource names with no separator added, so a non-null value must end
     * with '/'; null resolves names from the classpath root.
     */
    private String imagePath;

    /**
     * Maps overlay state strings to overlay image files; both public constructors pass null, so
     * overlays apply only when the package-private constructor supplies a map.
     */
    private Map overlayMap;

	private Win32 win32;
    private TimerService timerService;
    /**
     * Kept so that doStop can cancel a preload that has not run yet.
     */
    private TimerTask preloadTask;
    
    
    public WindowsImageCache(ImageCachePath imagePath, TimerService timerService) {
        this(new Win32Impl(), imagePath.getPath(), null, timerService);
    }
    
    public WindowsImageCache(String imagePath, TimerService timerService) {
        this(new Win32Impl(), imagePath, null, timerService);
    }
    
    /**
     * Package-private so that a different Win32 and an overlay map can be supplied.
     */
    WindowsImageCache(Win32 win32, String imagePath, Map overlayMap, TimerService timerService) {
    	this.win32 = win32;
        this.imagePath = imagePath;
        this.overlayMap = overlayMap;
        this.timerService = timerService;
    }
    
    @Override
    public Class getRegistrationKey() {
        return ImageCache.class;
    }
    
    @Override
    protected void doStart() {
        super.doStart();
        // Without a timer service no preload is scheduled, and images load only on first request.
        if (null != timerService) {
            preloadTask = new InitializeOfficeImagesTask();
            this.timerService.getGlobalTimer().schedule(preloadTask, PRELOAD_IMAGES_DELAY);
        }
    }
    
    @Override
    protected void doStop() {
        if (null != preloadTask) {
            preloadTask.cancel();
        }
        // Each image is disposed separately, so one failure is logged and the rest are still
        // disposed.
        synchronized (cache) {
            Iterator iterator = cache.values().iterator();
            while (iterator.hasNext()) {
                try {
                    Image image = (Image)iterator.next();
                    image.dispose();
                } catch (Exception e) {
                    logger.error("", e);
                }
            }
        }
        super.doStop();
    }
    
    /**
     * Thirty seconds, counted from doStart.
     */
    private static final long PRELOAD_IMAGES_DELAY = 30 * 1000L;
    private class InitializeOfficeImagesTask extends TimerTask {
            
        @Override
        public void run() {
            initialLoadOfficeIcons();
        }
    }
    
    /**
     * Twelve lookups: small and large, each unselected and selected, for the .doc, .xls and .ppt
     * examples. Because these go through getFileSystemImage they are keyed by extension; for
     * example, icon.doc, small and unselected, becomes "doc1".
     */
    private void initialLoadOfficeIcons() {
        getSmallFileSystemImage(getFileForImage(WORD_EXAMPLE_DOC_NAME), null, false);
        getSmallFileSystemImage(getFileForImage(WORD_EXAMPLE_DOC_NAME), null, true);
        getLargeFileSystemImage(getFileForImage(WORD_EXAMPLE_DOC_NAME), null, false);
        getLargeFileSystemImage(getFileForImage(WORD_EXAMPLE_DOC_NAME), null, true);
        getSmallFileSystemImage(getFileForImage(EXCEL_EXAMPLE_DOC_NAME), null, false);
        getSmallFileSystemImage(getFileForImage(EXCEL_EXAMPLE_DOC_NAME), null, true);
        getLargeFileSystemImage(getFileForImage(EXCEL_EXAMPLE_DOC_NAME), null, false);
        getLargeFileSystemImage(getFileForImage(EXCEL_EXAMPLE_DOC_NAME), null, true);
        getSmallFileSystemImage(getFileForImage(POWERPOINT_EXAMPLE_DOC_NAME), null, false);
        getSmallFileSystemImage(getFileForImage(POWERPOINT_EXAMPLE_DOC_NAME), null, true);
        getLargeFileSystemImage(getFileForImage(POWERPOINT_EXAMPLE_DOC_NAME), null, false);
        getLargeFileSystemImage(getFileForImage(POWERPOINT_EXAMPLE_DOC_NAME), null, true);
    }
    
    public Image getImage(String imageFileName, boolean useTransparentPixel) throws ImageNotFoundException {
        Verify.argument(imageFileName != null, "imageFileName must not be null");
        return getImage(getFileForImage(imageFileName), useTransparentPixel);
    }
    
    /**
     * With imagePath "/images/", "icon.doc" becomes "/images/icon.doc"; Verify.state fails when no
     * such resource exists. Spaces are escaped to %20 so that the URI parses, and File(URI)
     * accepts only a file: URI.
     */
    private File getFileForImage(String imageFileName) {
        String fileName = null;
        if( null != imagePath) { 
            fileName = imagePath + imageFileName;
        } else {
            fileName = "/" + imageFileName;
        }

        URL url = getClass().getResource(fileName);
        Verify.state(url != null);
        
        File file = null;
        try {
            String uriString = url.toString().replaceAll(" ", "%20");
            file = new File(new URI(uriString));
        } catch (URISyntaxException e) {
            logger.error("Error trying to load image " + fileName, e);
            throw new ImageNotFoundException(fileName, e);
        }
        
        return file;
    }
    
    public Image getImage(String imageFileName) throws ImageNotFoundException {
        return getImage(imageFileName, false /* useTransparentPixel*/);
    }
    
    public Image getImage(File file) {
        return getImage(file, false /* useTransparentPixel */);
    }
    
    /**
     * The image is loaded while the lock is held, so concurrent callers never load the same key
     * twice. If getImageFromFile returns null, that null is stored, and the next call misses and
     * loads again. Both canonical-path and SWT load failures are rethrown as
     * ImageNotFoundException.
     */
    public Image getImage(File file, boolean useTransparentPixel) throws ImageNotFoundException {
        Verify.argument(file != null, "file must not be null");
        try {
            String key = getImageKey(file, useTransparentPixel);
            synchronized (cache) {
                Image result = (Image)cache.get(key);
                if( result == null) {
                    result = getImageFromFile(file, useTransparentPixel);
                    cache.put(key, result);
                }
                return result;
            }
        } catch (IOException e) {
            throw new ImageNotFoundException(file.getAbsolutePath(), e);
        } catch (SWTException e) {
            throw new ImageNotFoundException(file.getAbsolutePath(), e);
        }
    }
    
    /**
     * Builds the same key shape as getFileSystemImage but without the path prefix for exe and lnk.
     * For example, "a/b.XLS", size 0, selected gives "xls0_selected". On a miss it runs the Office
     * preload synchronously on the calling thread and reads again, so any other extension not
     * already cached yields null.
     */
    public Image lookupImageForUri(String uri, String overlayState, int size, boolean isSelected) {
    	Image cachedImage = null;
    	String extension = uri.substring(uri.lastIndexOf('.') + 1).toLowerCase();
    	String cacheKey = extension + Integer.toString(size);
    	if (null != overlayState) {
    		cacheKey += overlayState;
    	}
    	if (isSelected) {
    		cacheKey += "_selected";
    	}
    	synchronized (cache) {
    		cachedImage = (Image)cache.get(cacheKey);
    	}
    	if (null != cachedImage) {
    		return cachedImage;
    	}
    	initialLoadOfficeIcons();
        synchronized (cache) {
            return (Image)cache.get(cacheKey);
        }
    }
    
    public Image getUnknownApplicationFileSystemImage(int size, boolean isSelected) {
    	Image image = null;
    	// This literal prefix plus the size flag keeps these entries apart from extension keys;
    	// the icon comes from the UNKNOWN_EXAMPLE_DOC_NAME resource and never has an overlay.
    	String cacheKey = "nwonk_nu" + Integer.toString(size);
    	if (isSelected) {
    		cacheKey += "_selected";
    	}
    	synchronized (cache) {
    	image = (Image)cache.get(cacheKey);
    	if (null == image) {
			File file = getFileForImage(UNKNOWN_EXAMPLE_DOC_NAME);
			SHFILEINFO info = getImageInfo(file, size, isSelected);
    		image = getFileSystemImage(info, file, null, isSelected);
    		cache.put(cacheKey, image);
    	}
    	}
    	return image;
    }
    
    public Image getFileSystemImage(File file, String overlayState, int size, boolean isSelected) throws ImageNotFoundException {
    	Image image = null;
        assert file != null : "file must not be null";
        String fileName = file.getName();
        // Files with the same extension get turned into the same
        // type of icon so to keep the count of cached icons to a minimum we
        // use the file extension as the cache key, except for executables and
        // shortcuts, which carry their own icons and are keyed by path.
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
        // "C:\\x\\Report.DOC" with size 1 and no overlay gives "doc1", while "C:\\app\\run.exe"
        // gives "C:\\app\\run.exe_exe1". A name with no dot becomes its whole lowercased self,
        // since lastIndexOf returns -1.
        String cacheKey = extension + Integer.toString(size);
        if ("exe".equals(extension) || "lnk".equals(extension)) {
        	cacheKey = file.getPath() + KEY_SEPARATOR + cacheKey;
        }
        if (null != overlayState) {
        	cacheKey += overlayState;
        }
        if (isSelected) {
        	cacheKey += "_selected";
        }
        synchronized (cache) {
        image = (Image)cache.get(cacheKey);
        if (null == image) {
	        SHFILEINFO info = getImageInfo(file, size, isSelected);
	        image = getFileSystemImage(info, file, overlayState, isSelected);
	        cache.put(cacheKey, image);
        }
        }
        return image;
    }
    
    public Image getLargeFileSystemImage(File file, String overlayState, boolean isSelected) throws ImageNotFoundException {
        // 0 requests the large icon
        return getFileSystemImage(file, overlayState, 0, isSelected);
    }
    
    public Image getSmallFileSystemImage(File file, String overlayState, boolean isSelected) throws ImageNotFoundException {
        // 1 requests the small icon
        return getFileSystemImage(file, overlayState, 1, isSelected);
    }
    
    /**
     * An hIcon of 0 means the shell returned no icon. Otherwise the finally block destroys the
     * shell icon handle once createImage has copied it into an SWT Image, whether or not creation
     * failed; only Errors are wrapped.
     */
    private Image getFileSystemImage(SHFILEINFO info, File file, String overlayState, boolean isSelected) throws ImageNotFoundException {
    	if (info.hIcon == 0) {
    	    throw new ImageNotFoundException(file.getAbsolutePath());
    	}
        try {
            return createImage(info, overlayState);
        } catch (Error e) {
            throw new ImageNotFoundException(file.getAbsolutePath(), e);
        } finally {
        	if (info.hIcon != 0) {
        		OS.DestroyIcon(info.hIcon);
        	}
        }
    }
    
    public int size() {
        synchronized (cache) {
            return cache.size();
        }
    }
    
    public File getFile(String imageFile) {
        return getFileForImage(imageFile);
    }
    
    /**
     * Creates an image from the specified icon handle, eventually
     * overlapping the two images.
     * 
     * @param info the SHFILEINFO struct
     * @param overlayString a string describing the overlay image to be loaded (actually the id of the loaded image)
     * @return the created image
     */
    protected Image createImage(SHFILEINFO info, String overlayString) {
        // The overlay image is fetched through getImage(File), so it is cached under its own
        // canonical path and shared by every composed icon.
        Image baseImage = new Image(Display.getCurrent(), Icons.imageData(info.hIcon));
        if (overlayMap != null && overlayString != null) {
            File overlayFile = (File)overlayMap.get(overlayString);
            if (overlayFile != null) {
                Image overlayImage = getImage(overlayFile);
                if( overlayImage != null) {
                    return SWTUtils.overlayImage(baseImage, overlayImage);
                }
            }
        } 
        return baseImage;
    }
    
    /**
     * Combines a fixed flag set with the caller's size flag (0 for large, 1 for small) and adds
     * one more bit when selected; no file attributes are passed. The result check is an assert,
     * active only when assertions are enabled, so callers rely on hIcon instead.
     */
    private SHFILEINFO getImageInfo(File file, int iconSizeFlag, boolean isSelected) {
    	assert file != null;
    	SHFILEINFO fileInfo = new SHFILEINFO();
    	int fileAttributes = 0;
    	int flags = 0x1100;
    	flags |= iconSizeFlag;
    	flags |= 0x400;
    	if (isSelected) {
    		flags |= 0x10000;
    	}
    	int result = win32.SHGetFileInfo(file.getPath(), fileAttributes, fileInfo, fileInfo.sizeOf, flags);
    	assert result != 0;
    	return fileInfo;
    }
    
    /**
     * Resolves the folder's name through WindowsFileSystem.getSystemFolderName and returns the
     * matching csidl. A name that matches nothing returns 0, the same value as the Desktop entry.
     */
    private static int getCSIDLFromFile(File file) {
    	assert file != null;
    	assert WindowsFileSystem.isSystemFolder(file);
    	int csidl = 0;
    	String displayName = WindowsFileSystem.getSystemFolderName(file);
    	for( int i = 0; i < folderInfoArray.length; i++) {
    	    SystemFolderInfo systemFolderInfo = folderInfoArray[i];
    		if (systemFolderInfo.name.equals(displayName)) {
    			csidl = systemFolderInfo.csidl;
    			break;
    		}
    	}
    	return csidl;
    }
        
    /**
     * For ICO files it picks the first 32x32 frame of depth 8, otherwise the last 32x32 frame
     * seen, otherwise frame 0. For example, frames [16x16x8, 32x32x4, 48x48x32] give index 1.
     * Other formats use frame 0. When no frames load, the method returns null.
     */
    private Image getImageFromFile(File file, boolean useTransparentPixel) {
        assert file != null;
        Image image = null;
        ImageLoader imageLoader = new ImageLoader();
        ImageData[] imagesData = imageLoader.load(file.getAbsolutePath());
        if (imagesData != null && imagesData.length > 0) {
            // typically, everything but the .ico files have one image in them.
            int imageType = imagesData[0].type;
            if( imageType == SWT.IMAGE_ICO) {
                // try to load the image that is 32x32x8
                int PREFERREDWIDTHHEIGHT = 32;
                int PREFERREDDEPTH = 8;
                int imageIndex = -1;
                for( int i = 0; i < imagesData.length; i++) {
                    ImageData imageData = imagesData[i];
                    if( imageData.width == PREFERREDWIDTHHEIGHT && imageData.height == PREFERREDWIDTHHEIGHT) {
                        imageIndex = i;
                        if( imageData.depth == PREFERREDDEPTH)
                            break;
                    }
                }
                imageIndex = imageIndex == -1 ? 0 : imageIndex;
                image = new Image(Display.getDefault(), imagesData[imageIndex]);
            } else {
                // get the corner pixel and set all of the pixels with that same
                // color to the transparency color.
                if( useTransparentPixel && !isGif(file)) {
                	// The bottom-left pixel's colour becomes transparent. GIF files are skipped
                	// even when transparency is requested.
                	imagesData[0].transparentPixel = imagesData[0].getPixel(0, imagesData[0].height - 1);
                }
                image = new Image(Display.getDefault(), imagesData[0]);
            }
        }
        return image;
    }

    private boolean isGif(File file) {
        return file.getName().toUpperCase().endsWith(EXTENSION_GIF);
    }
    
    /**
     * Display name, separator and icon index, then the state if it is non-empty, then the
     * selection suffix; display name "a.doc", iIcon 5 and state "sync" give "a.doc_5_sync".
     */
    private String getImageKey(SHFILEINFO info, String state, boolean isSelected) {
        assert info != null;
        String key = new String(info.getszDisplayName());
        key += KEY_SEPARATOR + info.iIcon;
        if (state != null && state.length() > 0) {
            key += KEY_SEPARATOR + state;
        }
        if (isSelected) {
        	key += "_selected";
        }
        return key;
    }
    
    /**
     * "C:\\img\\x.gif" with transparency gives "C:\\img\\x.gif_transparency"; an IOException from
     * getCanonicalPath propagates to getImage.
     */
    private String getImageKey(File file, boolean useTransparentPixel) throws IOException {
        String key = file.getCanonicalPath();
        if (useTransparentPixel) {
            key += KEY_TRANSPARENCY;
        }
        return key;        
    }
    
}
