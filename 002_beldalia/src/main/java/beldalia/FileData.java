/*
 * Pairs a file name with its recorded last-modified time. Equality and hash use only the name, so
 * two records with the same name but different times count as one set entry.
 */
package beldalia;

import arcommon.DateUtil;

import java.io.Serializable;
import java.util.Date;

public class FileData implements Serializable {

	private static final long serialVersionUID = -7480793376014465701L;
	public String fileName;
	public Date lastModified;
	
	public FileData(String fileName, Date lastModified) {
		this.fileName = fileName;
		this.lastModified = lastModified;
	}
	
	/**
	 * True when the file's current last modified time is strictly after the recorded one; equal
	 * times give false.
	 */
	public boolean changedAfterSynchronization(long fileLastModified) {
		// For example, a recorded time of 1000 ms and a current time of 1001 ms give true.
		return (fileLastModified > lastModified.getTime());
	}
	
	/**
	 * Takes epoch milliseconds and wraps them in a new Date.
	 */
	public void setLastModified(long pLastModified) {
		this.lastModified = new Date(pLastModified);
	}
	
	public void setLastModified(Date pLastModified) {
		this.lastModified = pLastModified;
	}
	
	@Override
	public boolean equals(Object o) {
		FileData otherFileData = (FileData)o;
		return fileName.equals(otherFileData.fileName);
	}
	
	@Override
	public int hashCode() {
		return fileName.hashCode();
	}
	
	@Override
	public String toString() {
		// Shows the name with the time to the millisecond.
		return fileName + " (" + DateUtil.dateToString(DateUtil.DATE_AND_TIME_WITH_MILLISECONDS_FORMAT, lastModified) + ")";
	}
}
