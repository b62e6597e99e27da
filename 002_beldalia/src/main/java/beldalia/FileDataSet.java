/*
 * Keeps an insertion-ordered set of FileData with two indexes built on demand, one by exact name
 * and one by lowercased name. Both indexes are transient, so they are null after deserialization
 * and are rebuilt from the set contents on first lookup. add and remove keep the exact index
 * current, while bulk changes discard it. The lowercase index is discarded on every change.
 * Renames go through changeNameOf or changePath so the indexes follow the new names.
 */
package beldalia;

import arcommon.FileUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;

public class FileDataSet extends LinkedHashSet<FileData> {

	private static final long serialVersionUID = -7852541812571837840L;
	private transient HashMap<String,FileData> map;
	private transient HashMap<String,FileData> ignoreCaseMap;

	/**
	 * These per-directory flags are serialized with the set, unlike the indexes.
	 */
	public boolean isDirectory1CaseSensitive;
	public boolean isDirectory2CaseSensitive;
	public boolean canFilesInDirectory1BeMarkedExecutable;
	public boolean canFilesInDirectory2BeMarkedExecutable;
	public FileUtil.FILE_SYSTEM fileSystem1;
	public FileUtil.FILE_SYSTEM fileSystem2;

	private void createMap() {
		if (map == null) {
			map = new HashMap<String,FileData>();
			for(FileData fileData : this) {
				addToMap(fileData);
			}
		}
	}
	
	public FileData findFileData(String fileName) {
		createMap();
		return map.get(fileName);
	}
	
	public FileData findFileDataIgnoreCase(String fileName) {
		if (ignoreCaseMap == null) {
			ignoreCaseMap = new HashMap<String,FileData>();
			for(FileData fileData : this) {
				// Names that differ only in case share one key, so "A.txt" and "a.txt" both map to
				// "a.txt" and the later one in iteration order wins.
				ignoreCaseMap.put(fileData.fileName.toLowerCase(), fileData);
			}
		}
		return ignoreCaseMap.get(fileName.toLowerCase());
	}
	
	private void addToMap(FileData fileData) {
		// If the exact index is not built yet, there is nothing to update, because createMap will
		// read the current contents later.
		if (map == null) {
			return;
		}
		map.put(fileData.fileName, fileData);
		forceRebuild(false);
	}
	
	@Override
	public boolean add(FileData fileData) {
		addToMap(fileData);
        return super.add(fileData);
    }
	
    @Override
    public boolean remove(Object o) {
    	if (map != null && o instanceof FileData) {
    		map.remove(((FileData)o).fileName);
    	}
		forceRebuild(false);
    	return super.remove(o);
    }
	
    @Override
    public void clear() {
    	forceRebuild(true);
    	super.clear();
    }
	
    @Override
    public boolean retainAll(Collection<?> c) {
    	// Drops the exact index only when retainAll actually removed something.
    	boolean result = super.retainAll(c);
    	if (result) {
    		forceRebuild(true);
    	}
    	return result;
    }

    @Override
    public Iterator<FileData> iterator() {
    	final Iterator<FileData> baseIterator = super.iterator();
    	
    	return new Iterator<FileData>() {
 
    		@Override
            public boolean hasNext() {
                return baseIterator.hasNext();
            }
 
    		@Override
            public FileData next() {   
                return baseIterator.next();
            }
 
    		@Override
            public void remove()  {
            	// The element being removed is not known here, so both indexes are discarded.
            	forceRebuild(true);
                baseIterator.remove();
            }
        }; 	
    }
    
	/**
	 * The lowercase index is always discarded; the exact index only when clearMap is true.
	 */
	private void forceRebuild(boolean clearMap) {
		if (clearMap) {
			map = null;
		}
		ignoreCaseMap = null;
	}
    
    /**
     * Removes the entry under the old name before renaming, then adds it back under the new name.
     */
    public void changeNameOf(FileData fileData, String newFileName) {
		forceRebuild(false);
    	if (map != null) {
    		map.remove(fileData.fileName);
    	}
    	fileData.fileName = newFileName;
		addToMap(fileData);
    }
    
    public void changePath(String oldPath, String newPath) {
		forceRebuild(true);
    	for(FileData fd : this) {
    		String fileName = fd.fileName;
    		// This is a plain prefix test, so oldPath "a/" with newPath "b/" turns "a/x.txt" into
    		// "b/x.txt", and oldPath "a" would also match "ab/x".
    		if (fileName.startsWith(oldPath)) {
    			fd.fileName = newPath + fileName.substring(oldPath.length());
    		}
    	}
    }
}
