/*
 * Stores Serializer-encoded objects in a MIDP RecordStore under string names, in one of two modes.
 * In index mode, set by the name constructor, openStore or createStore, the store's lowest record
 * id holds an index: an int count followed by UTF name and int id pairs. That index is loaded into
 * two inverse KeyIndex maps on open and rewritten after every add, rename or removal. With no
 * store, each name instead refers to a separate record store whose first enumerated record holds
 * the object. put serializes and hands the bytes to storeRecord, get reads them back, and every
 * RecordStoreException is rethrown as an IOException.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class RecordStoreMap {
	

	/**
	 * store is null in the per-name mode; nameToId and idToName stay inverse maps of each other,
	 * and recordId is the id of the index record, or -1 without a store.
	 */
	private RecordStore store;
	private KeyIndex nameToId, idToName;
	private int recordId;
	/** Name given to the last openStore call; createStore creates this store. */
	private String storeName;
	
	/**
	 * Shared by all instances; the name constructor adds each store it opens here once.
	 */
	static UpdatableList openStores=new UpdatableList();
	
	public RecordStoreMap() {
		this.store = null;
		this.nameToId = null;
		this.idToName = null;
		this.recordId = -1;
	}

	/**
	 * Opens or creates the named store and loads its index; a null name leaves the same per-name
	 * state as the no-argument constructor.
	 */
	public RecordStoreMap(String name) 
	throws IOException {
		
		if( name != null) {
			try
			{
				this.store = RecordStore.openRecordStore(name, true);
				this.nameToId = new KeyIndex();
				this.idToName = new KeyIndex();
				
				
				if( !openStores.contains(this.store) )
				{
					openStores.add( this.store );
				}//If
				
				// First, get the record ID of the index:
				DataInputStream in;
				// The smallest record id is taken as the index record, because a fresh store gets
				// the index as its first added record.
				RecordEnumeration enumeration = this.store.enumerateRecords(null, null, false);
				int id = Integer.MAX_VALUE;
				while (enumeration.hasNextElement()) {
					int currentId = enumeration.nextRecordId();
					if(currentId < id) {
						id=currentId;
					}
				}
				enumeration.destroy();
				// The id is still MAX_VALUE only when the store had no records, so an index
				// holding a zero count is written and its id kept.
				if (id == Integer.MAX_VALUE) {
					// initialize the index store:	
					
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream out = new DataOutputStream( baos );
					out.writeInt( 0 ); // starting with an empty index
					byte[] data = baos.toByteArray();
					this.recordId = this.store.addRecord(data, 0, data.length);
					out.close();
					baos.close();
				} else {
					this.recordId=id;
					in = new DataInputStream(new ByteArrayInputStream(this.store.getRecord(id)));
					// Reads the count, then that many name and id pairs, each put into both maps;
					// for example a count of 2 reads two pairs.
					int size = in.readInt();
					
					String key = null;
					Integer value = null;
					for (int i = 0; i < size; i++) {
						key = in.readUTF();
						int intValue= in.readInt();
						value= new Integer(intValue);
						this.nameToId.put(key, value );
						this.idToName.put(value, key);
						key = null;
						value = null;
					}
					in.close();
				}
			} catch (RecordStoreException e) {
				throw new IOException(e.toString());
			} //try
		} else {
			this.store = null;
			this.nameToId = null;
			this.idToName = null;
			this.recordId = -1;
		} //if
	} //RecordStoreMap

	/**
	 * Returns -1 for an unknown name; it needs index mode, because nameToId is only set there.
	 */
	public int getId(String name){
		Integer key = (Integer) this.nameToId.get(name);
		if ( key != null ) {
			return key.intValue();
		}
		return(-1);
	} //getId
	
	/**
	 * Registers the pair in both maps, then rewrites the whole index record in the layout the
	 * constructor reads, ending as saveIndex does.
	 */
	private void registerKey(int id, String key)
	throws IOException, RecordStoreException
	{
		Integer value = new Integer( id );
		this.nameToId.put( key, value );
		this.idToName.put( value, key);
		key = null;
		value=null;
		//A Continuación se guarda el indíce:
		
		Object[] keys = this.nameToId.keys();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream( baos );
		out.writeInt( this.nameToId.size() );
		for(int i=0; i<keys.length;i++) {
			key = (String) keys[i];
			value = (Integer) this.nameToId.get(key);
			out.writeUTF(key);
			out.writeInt( value.intValue() );
		}
		byte[] data = baos.toByteArray();
		this.store.setRecord(this.recordId, data, 0, data.length);
		out.close();
		baos.close();
		keys=null;

		
	}
	
		
	/**
	 * Stores under a new name; in index mode an existing name fails with "key already used", while
	 * per-name mode overwrites.
	 */
	public void put(Object object, String name)
	throws IOException
	{
		ByteArrayOutputStream baos;
		DataOutputStream out;
		baos = new ByteArrayOutputStream();
		out = new DataOutputStream( baos );
		Serializer.write( object, out );
		byte data[] = baos.toByteArray();
		out.close();
		baos.close();
		writeRecord( name, data);
	}
	
	/**
	 * Replaces the record stored under oldName and renames it to name; the two names may be equal.
	 */
	public void put(Object object, String name, String oldName)
	throws IOException
	{
		ByteArrayOutputStream baos;
		DataOutputStream out;
		baos = new ByteArrayOutputStream();
		out = new DataOutputStream( baos );
		Serializer.write( object, out );
		byte data[] = baos.toByteArray();
		out.close();
		baos.close();
		storeRecord( name, oldName, data);
	}	
	
	private void writeRecord(String recordName, byte data[] )
	throws IOException
	{
		storeRecord(recordName,null,data);
	}

	private void storeRecord(String recordName,String oldRecordName, byte data[])
	throws IOException {
		try
		{
			if(this.store != null) { 
				//Caso en que se tiene un store inicializado
				int recordId=-1;
				// A rename needs a known old name and a free new name unless the two are equal.
				// For example, renaming "a" (id 5) to "b" rewrites record 5, drops "a" and
				// registers "b" as 5.
				if(oldRecordName!=null) {
					int existingId=getId(oldRecordName);
					Integer value = new Integer(existingId);
					if( existingId != -1) {
						if( getId(recordName)!= -1 && !recordName.equals(oldRecordName)) {
							throw new IOException("key already used");
						}
						// The old mapping is dropped before registerKey, so the rewritten index no
						// longer lists the old name.
						this.nameToId.remove(oldRecordName);
						this.idToName.remove(value);
						value=null;
						this.store.setRecord(existingId, data, 0, data.length);
						registerKey(existingId,recordName);
					} else {
						throw new IOException(oldRecordName + " is unknown");
					} //if else
				} else {
					// A new name gets a freshly added record whose id is then registered.
					if(getId(recordName)==-1) {
						int id=this.store.addRecord(data, 0, data.length);
						registerKey(id,recordName);
					}else {
						throw new IOException("key already used");
					} //if else
				} //if else				
			} else {
				// In per-name mode the name is the store name, and oldRecordName is not used. The
				// first enumerated record is overwritten, or one is added when the store is empty.
				RecordStore external= RecordStore.openRecordStore(recordName, true);	
				int id=-1;
				RecordEnumeration enumeration = external.enumerateRecords(null, null, false);
				if (enumeration.hasNextElement()) {
					id = enumeration.nextRecordId();
				}
				enumeration.destroy();
				if (id == -1) {
					external.addRecord(data, 0, data.length);
				} else {
					external.setRecord(id, data, 0, data.length);
				} //if else
				external.closeRecordStore();
			} //if else
		} catch (RecordStoreException e) {
			throw new IOException(e.toString());
		} //try
	} //storeRecord
	
	

	
	/**
	 * In index mode an unknown name throws an IOException. In per-name mode the store is opened
	 * without create, so a missing store fails with a RecordStoreException, which is rethrown as
	 * an IOException.
	 */
	public Object get(String recordName)
	throws IOException
	{
		RecordStore external=null;
		try
		{
			byte[]data=null;
			if(this.store != null) {
				int id = getId(recordName);
				if (id != -1) {
					data=this.store.getRecord(id);
				} else {
					throw new IOException(recordName + " is unknown");
				} // if
		
			} else {
				external= RecordStore.openRecordStore(recordName, false);
				RecordEnumeration enumeration = external.enumerateRecords(null, null, false);
				data = enumeration.nextRecord();
				enumeration.destroy();
			} //if
						
			DataInputStream in = new DataInputStream( new ByteArrayInputStream( data ) );
			Object object = Serializer.read(in);
			
			return(object);
		} catch (RecordStoreException e) {
				throw new IOException(e.toString());
			} //try
		finally {
			// Closes only the store opened in per-name mode; a store that is already closed is
			// ignored.
			try {
				if(external!=null)
				external.closeRecordStore();
			} catch (RecordStoreNotOpenException e) {
			} catch (RecordStoreException e) {
				throw new IOException(e.toString());
			} //try
		} //try
	} //get
	

	/**
	 * In per-name mode this deletes the whole store of that name. In index mode it deletes the
	 * record and rewrites the index, and an unknown name only rewrites the index. When the index
	 * is empty, nothing happens.
	 */
	public void remove(String name) throws IOException {
		try {
			if(this.store==null) {
				RecordStore.deleteRecordStore(name);
			} else {
				if(this.nameToId != null && !this.nameToId.isEmpty() ) {
					Integer value = (Integer) this.nameToId.remove(name);
					this.idToName.remove(value);
					int id = -1;
					if ( value != null) {
						id = value.intValue();
						this.store.deleteRecord(id);
					} //if
					saveIndex();
				} //if
			} //if
		} catch (RecordStoreException e) {
			throw new IOException(e.toString());
		} //try
	} //remove
	

	/**
	 * Clears both maps, then closes and deletes the underlying store, but only when the index
	 * holds at least one name.
	 */
	public void destroy() throws IOException {
		if (this.nameToId != null && !this.nameToId.isEmpty()) {
			this.nameToId.clear();
			this.idToName.clear();
			try {
				if(this.store.getName()!=null) {
					String name=this.store.getName();
					this.store.closeRecordStore();
					RecordStore.deleteRecordStore(name);
				} //if
			} catch (RecordStoreException e) {
				throw new IOException(e.toString());
			} //try
		} //if
	} //destroy
	
	/**
	 * Writes the same layout as registerKey.
	 */
	private void saveIndex() throws IOException, RecordStoreException {
		Object[] keys = this.nameToId.keys();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream( baos );
		out.writeInt( this.nameToId.size() );
		String key=null;
		Integer value=null;
		for(int i=0; i<keys.length;i++) {
			key = (String) keys[i];
			value = (Integer) this.nameToId.get(key);
			out.writeUTF(key);
			out.writeInt( value.intValue() );
		} //for
		byte[] data = baos.toByteArray();
		this.store.setRecord(this.recordId, data, 0, data.length);
		out.close();
		baos.close();		
	}
	
	/**
	 * Returns -1 without a store or when the store is not open.
	 */
	public int getSize() {
		if (this.store == null) {
			return -1;
		}
		try {
			return this.store.getSize();
		} catch (RecordStoreNotOpenException e) {
			return -1;
		}
	} //getSize
	
	/**
	 * Switches this map to index mode on the existing store of that name, loading its index.
	 * Throws IOException when the store does not exist or cannot be opened.
	 */
	public void openStore(String name) throws IOException {
		// The name is kept before any check, so a later createStore uses it even if this open
		// fails.
		this.storeName = name;
		if (name == null) {
			throw new IOException("no store name");
		}
		try {
			// Opening without create fails for a store that does not exist yet.
			RecordStore existing = RecordStore.openRecordStore(name, false);
			existing.closeRecordStore();
		} catch (RecordStoreException e) {
			throw new IOException(e.toString());
		}
		// The temporary map opens the store again with create allowed and loads its index;
		// useStore then adopts that state.
		useStore(new RecordStoreMap(name));
	}

	/**
	 * Creates (or opens) the store named by the last openStore call, "AppData" when there was
	 * none, and switches this map to it.
	 */
	public void createStore() throws IOException {
		useStore(new RecordStoreMap(this.storeName != null ? this.storeName : "AppData"));
	}

	/**
	 * Takes over the other map's store, maps and index id; the same RecordStore object is shared,
	 * not reopened.
	 */
	private void useStore(RecordStoreMap opened) {
		this.store = opened.store;
		this.nameToId = opened.nameToId;
		this.idToName = opened.idToName;
		this.recordId = opened.recordId;
	}

	/**
	 * Returns -1 without a store or when the store is not open, like getSize.
	 */
	public int getSizeAvailable() {
		if (this.store == null) {
			return -1;
		}
		try {
			return this.store.getSizeAvailable();
		} catch (RecordStoreNotOpenException e) {
			return -1;
		}
	} //getSizeAvailable

} //RecordStoreMap
