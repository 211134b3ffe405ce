/*
 * Implements a Set that persists each member as one file in a directory, named by a random UUID
 * and written with the supplied Serializer. The items map holds each member with its File and is
 * the in-memory view; construction and reload rebuild it by deserializing every file and deleting
 * any that fail. Adding writes the file before recording the member, and removing deletes the file
 * and drops the entry. An optional comparator switches items to a TreeMap and sorts iteration.
 */
package ixlevel.serialization.persist;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import ixlevel.serialization.Serializer;
import ixlevel.utils.log.L;
import ixlevel.utils.resource.StreamUtils;

public class DirectoryCacheSet implements Set {

	private File directory;
    private Serializer serializer;

    private Map items;

    private Comparator comparator;

	private String name;

    DirectoryCacheSet(String name, File directory, Serializer serializer) {

		this.name = name;
		this.directory = directory;
		this.serializer = serializer;

		this.items = new HashMap();

        initialise();
	}

	private String createUniqueFileName() {
		return UUID.randomUUID().toString();
	}

	/**
	 * With a comparator, this returns a sorted copy, so iterators and arrays do not follow later
	 * changes. Without one, it returns the live key view of items.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Set getKeySet() {
		Set keySet;
		if (comparator != null) {
			keySet = new TreeSet(comparator);
			keySet.addAll(items.keySet());
		}
		else {
			keySet = items.keySet();
		}
		return keySet;
	}

	private void initialise() {

		// A file that fails to load in any way is deleted, so unreadable data does not survive a
		// restart.
		for (String fileName : directory.list()) {
			File file = new File(directory, fileName);
			try {
				loadObject(file);
			}
			catch (IOException | RuntimeException e) {
				file.delete();
			}
		}
	}

	@SuppressWarnings("unchecked")
	private synchronized void loadObject(File file) throws IOException {

		L.d(this, "Restoring object from file " + file);

		FileInputStream fileInputStream = new FileInputStream(file);

		Object o;
		try {
			o = serializer.deserialize(fileInputStream, (int) file.length());
		} finally {
			StreamUtils.closeQuietly(fileInputStream);
		}

		// Serializers report a failed read as null; turning that into an IOException makes
		// initialise delete the file.
		if (o == null) {
			throw new IOException("Cannot restore object from file " + file);
		}

		// If two files decode to equal objects, the later one replaces the earlier in the map.
		items.put(o, file);
	}

	@SuppressWarnings("unchecked")
    @Override
	public synchronized boolean add(Object object) {

        L.d(this, "command: add: " + object.hashCode());

        boolean added;

		// Equality follows equals and hashCode, or the comparator once setSortOrder has set one. A
		// duplicate writes nothing and returns false after logging the existing entries.
		if (!items.containsKey(object)) {

			File file = new File(directory, createUniqueFileName());

			FileOutputStream fileOutputStream;
			try {
				fileOutputStream = new FileOutputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			}

			try {
				// The serializers in this package wrap write IOExceptions in RuntimeException.
				// That case closes and deletes the partial file and returns false.
				serializer.serialize(object, fileOutputStream);
			} catch (RuntimeException e) {
				StreamUtils.closeQuietly(fileOutputStream);
				file.delete();
				return false;
			}

			L.d(this, "Persisting " + object + " to file " + file);

            StreamUtils.closeQuietly(fileOutputStream);

			// The member is recorded only after a successful write and close.
			items.put(object, file);

            added = true;

        }
        else {

            L.d(this, "item already added " + object.toString() + ":" + object.hashCode());
            L.d(this, "item object path: " + ((File) items.get(object)).getPath());

            for (Object o : items.keySet()) {
                L.d(this, "existing item " + o.hashCode() + ":" + ((File) items.get(o)).getPath());
            }

            added = false;
        }

        return added;
	}

	@Override
	public synchronized boolean addAll(Collection c) {
		boolean added = false;
		for (Object o : c) {
			// Returns true if at least one element was new. For example, adding {a, b} when a is
			// already present writes one file and returns true.
			added |= add(o);
		}
		return added;
	}

	@Override
	public synchronized void clear() {
		L.d(this, "Flushing cache " + this);
		items.clear();
		// Deletes every file in the directory, including any not tracked in items.
		for (String fileName : directory.list()) {
			File file = new File(directory, fileName);
			file.delete();
		}
	}

    /**
     * Called by DirectoryCacheFactory.closeCache. The set must not be used afterwards, and
     * toString then reports it as closed.
     */
    void close() {
        items = null;
        directory = null;
    }

	@Override
	public synchronized boolean contains(Object object) {
		return items.containsKey(object);
	}

	@Override
	@SuppressWarnings("unchecked")
	public synchronized boolean containsAll(Collection collection) {
		return items.keySet().containsAll(collection);
	}

	public File getDirectory() {
		return directory;
	}

	/**
	 * Throws NoSuchElementException when the set is empty. With a comparator, it returns the
	 * smallest member.
	 */
	public synchronized Object getFirstMember() {
		return iterator().next();
	}

	public String getName() {
		return name;
	}

	@Override
	public synchronized boolean isEmpty() {
		return items.isEmpty();
	}

	@Override
	public synchronized Iterator iterator() {
		return getKeySet().iterator();
	}

    /**
     * Discards the in-memory entries and reads the directory again, deleting files that no longer
     * load.
     */
    public synchronized void reload() {
        items.clear();
        initialise();
    }

	@Override
	public synchronized boolean remove(Object object) {
		boolean removed;
		// Returns true whenever the member was present, whether or not its file could be deleted.
		// The finally block drops the entry in either case.
		if (items.containsKey(object)) {
			
			File file = (File) items.get(object);
			try {
				L.d(this, "Removing object " + object + " and file " + file);
				if (!file.delete()) {
                    new IOException("Failed to delete log file on device: " + file).fillInStackTrace();
                }
				removed = true;
			} finally {
				items.remove(object);
			}
		}
		else {
			removed = false;
		}
		return removed;
	}

	@SuppressWarnings("unchecked")
	@Override
	public synchronized boolean removeAll(Collection collection) {
		boolean removed = false;
		for (Object o : collection) {
			removed |= remove(o);
		}
		return removed;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public synchronized boolean retainAll(Collection collection) {
		// Copies the keys first so that removal does not change the map being read. For example,
		// members {a, b, c} retaining {b} removes a and c along with their files.
		Collection removal = new HashSet(items.keySet());
		removal.removeAll(collection);
		return removeAll(removal);
	}

	/**
	 * items is rebuilt so that lookups use the new ordering, and a null comparator goes back to a
	 * HashMap. Members the comparator ranks as equal collapse into one entry.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public synchronized void setSortOrder(final Comparator comparator) {

		this.comparator = comparator;

		if (comparator == null) {
			items = new HashMap(items);
		}
		else {

			Map tmp = new TreeMap(comparator);

			tmp.putAll(items);

			items = tmp;

		}

	}

	@Override
	public synchronized int size() {
		return items.size();
	}

	@Override
	public synchronized Object[] toArray() {
		return getKeySet().toArray();
	}

	@SuppressWarnings("unchecked")
	@Override
	public synchronized Object[] toArray(Object[] array) {
		return getKeySet().toArray(array);
	}

    @Override
    public String toString() {
        // items is null only after close, which makes this string safe to build on a closed set.
        if (items == null) {
            return "DirectoryCacheSet [Closed]";
        }
        else {
            return "DirectoryCacheSet [Name=" + name + ", " + size() + " items, using " + directory + "]";
        }
    }

}
