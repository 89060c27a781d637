package com.jalteza.domain.resource.macro;

import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.infrastructure.os.windows.WindowsFileInfo;
import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacro;

import java.io.File;

/**
 * Adds the link directing the user to the local file system and highlighting a specific file.
 */
public class DirMacro extends ResourceMacro {
	public static final String NAME = "dir";

	public DirMacro() {
		super(NAME);
	}

	public void evaluate(EvaluationContext evalContext)
			throws EvaluationException {
		// The evaluation argument must be usable as a file entity.
		FileEntity fileEntity = EvalUtils.getEvalArgAsFileEntity(evalContext);
		String displayPath = getDirectoryPath(fileEntity);
		// The directory path is used both as the text and as the last link argument.
		evalContext.addLink("open.in.explorer", fileEntity, displayPath, displayPath);
	}

    /**
     * Returns path name of directory containing the specified file
     * entry.
     * @param fileEntity specifies file to get directory path of.
     * @return directory path.
     */
    public static String getDirectoryPath(FileEntity fileEntity) {
        // Callers must pass a non-null entity.
        assert fileEntity != null;
		WindowsFileInfo windowsFileInfo = new WindowsFileInfo();
        String filePath = null;
		// OS files are shown from their File, and other entities from their stored path.
		if (fileEntity.isOsFile()) {
			filePath = windowsFileInfo.fixupDisplayPath(((OsFileEntity)fileEntity).getFile());
		} else {
			filePath = windowsFileInfo.fixupDisplayPath(fileEntity.getPath());
		}
		// Example: "C:\docs\a.txt" with name "a.txt" gives "C:\docs\", and then "C:\docs".
		int fileNameIndex = filePath.lastIndexOf(fileEntity.getName());
		// If the name is not found (-1) or the whole path is the name (0), the path is kept.
		if (fileNameIndex > 0) {
			filePath = filePath.substring(0, fileNameIndex);
		}
		// Only one trailing separator is removed.
		if (filePath.endsWith(File.separator)) {
			filePath = filePath.substring(0, filePath.length() - 1);
		}
		return filePath;
	}

    /**
     * Returns the name of the directory containing the specified file entry.
     */
    public static String getEnclosingDirectoryPath(FileEntity fileEntity) {
        // Example: "C:\docs" gives "docs"; a path with no separator is returned whole, because -1
        // + 1 is 0.
        String dirPath = getDirectoryPath(fileEntity);
        return dirPath.substring(dirPath.lastIndexOf(File.separatorChar) + 1);
    }
}
