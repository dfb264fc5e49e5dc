/*
 * Runs one Bluetooth serial-port link on a background thread, either by advertising a service and
 * waiting for a single client (host) or by searching nearby devices for that service and
 * connecting to it (join). Once linked, run reads framed messages (type int, length int, payload
 * bytes) and publishes each one through inType and currentInput under inputLock, then blocks until
 * closeMessage or close wakes it. Outgoing messages are built with beginMessage or writeInt and
 * sent in the same frame format by sendMessage. Discovery callbacks from the Bluetooth stack store
 * results in shared fields and wake the searching thread through discoveryLock. close cancels
 * discovery and closes the streams, repeating until run reports that it has stopped.
 */
package com.norbetor.imi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class BluetoothConnection implements Runnable, DiscoveryListener {
	// Service name or UUID that identifies this program to any similar programs running on other devices
	private final String uuidText;
	/**
	 * Parsed from uuidText as a full 128-bit UUID, because the second argument is false, and
	 * compared against each service record's class list in servicesDiscovered.
	 */
	private final UUID serviceUuid;
	/**
	 * Server URL used by acceptConnection; the client side builds its URLs from discovered records
	 * instead.
	 */
	private final String connectionUrl;
	/**
	 * Each matching service yields one URL per suffix in this order, so connectToServer tries no
	 * security first, then authentication, then encryption.
	 */
	private static final String[] securitySuffixes = new String[] {
		";authenticate=false;encrypt=false;master=false",
		";authenticate=true;encrypt=false;master=false",
		";authenticate=true;encrypt=true;master=false"
	};
	/**
	 * 0x0003 is the RFCOMM protocol UUID, used to pick the channel number out of a protocol
	 * descriptor list.
	 */
	private static final UUID rfcommUuid = new UUID(3);
	// Should we accept computers as well when searching for devices?
	public static boolean allowComputers = false;
	
	// State
	public String statusText = "";
	/**
	 * Guards state; getState and setState go through it, and run also writes state and stopped
	 * under it when it ends.
	 */
	private Object stateLock = new Object();
	private int state = 0;	// 0 = Disconnected, 1 = Acting as server and waiting for a client, 
							// 2 = Acting as client and looking for a server, 3 = Connected, 4 = Error
	private boolean stopped = true;	// No running thread
	
	// Host
	private StreamConnectionNotifier serverNotifier = null;
	
	// Client
	// Discovery
	private Object discoveryLock = new Object();
	/**
	 * True only while connectToServer waits for an inquiry, so close knows there is one to cancel.
	 */
	private boolean inquiring = false;
	/**
	 * Set by inquiryCompleted just before it notifies discoveryLock.
	 */
	private int inquiryResult;
	private Vector foundDevices = new Vector();
	/**
	 * -1 means no service search is running; otherwise close passes this id to
	 * cancelServiceSearch.
	 */
	private int serviceSearchId = -1;
	private int serviceSearchResult;
	/**
	 * Candidate connection URLs filled by servicesDiscovered and tried in order by
	 * connectToServer.
	 */
	private Vector serviceUrls = new Vector();
	
	// Connection
	private StreamConnection connection;
	private DataInputStream input;
	private DataOutputStream output;
	/**
	 * Outgoing message under construction; -1 means none has been started.
	 */
	private int outType = -1;
	private ByteArrayOutputStream outBuffer = null;
	private DataOutputStream outStream = null;
	private Object inputLock = new Object();
	/**
	 * A value of 0 or more marks a message that run has published and that has not yet been
	 * closed.
	 */
	private int inType = -1;
	private DataInputStream currentInput = null;

	public BluetoothConnection(String uuidText) {
		this.uuidText = uuidText;
		this.serviceUuid = new UUID(uuidText, false);
		this.connectionUrl = "btspp://localhost:" + uuidText;
	}
	
	/**
	 * The state is set before the thread starts, so run already sees 1 when it branches.
	 */
	public final void host() {
		// This device will act as a server, which means it will allow other devices to connect to it
		setState(1);
		this.stopped = false;
		Thread t = new Thread(this);
		t.start();
	}
	
	public final void join() {
		// This device will act as a client, which will try to find other devices running the game
		setState(2);
		this.stopped = false;
		Thread t = new Thread(this);
		t.start();
	}
	
	/**
	 * Each pass cancels any pending discovery, closes the streams and connection, and clears all
	 * per-link fields. It loops until run has set stopped, so by the time close returns the worker
	 * thread has finished.
	 */
	public final void close() {
		if (state==0)
			return;
		// Ends the client's search loop in run(), which retries on every failure.
		setState(0);
		
		while (true) {
			try {
				DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
				synchronized(discoveryLock) {
					// connectToServer holds discoveryLock while it waits, but wait releases the
					// lock, so close can enter here and then wait for the cancelled inquiry to
					// report back.
					if (inquiring) {
						agent.cancelInquiry(this);
						try {
							discoveryLock.wait();
						} catch (Exception ex) {
						}
					}
				}
				synchronized(discoveryLock) {
					if (serviceSearchId!=-1) {
						agent.cancelServiceSearch(serviceSearchId);
						try {
							discoveryLock.wait();
						} catch (Exception ex) {
						}
					}
				}
			} catch (Exception ex) {
			}
			
			try {
				if (input!=null) input.close();
			} catch (Exception ex) {
			}
			try {
				if (output!=null) output.close();
			} catch (Exception ex) {
			}
			try {
				if (connection!=null) connection.close();
			} catch (Exception ex) {
			}
			try {
				if (serverNotifier!=null) serverNotifier.close();
			} catch (Exception ex) {
			}
			
			foundDevices.removeAllElements();
			serviceUrls.removeAllElements();
			serverNotifier = null;
			connection = null;
			input = null;
			output = null;
			outType = -1;
			outBuffer = null;
			outStream = null;
			inType = -1;
			currentInput = null;
			
			// Wakes run() if it is parked waiting for closeMessage, so it reads again and fails on
			// the closed stream.
			synchronized(inputLock) {
				inputLock.notifyAll();
			}
			
			// Gives the run thread a chance to hit the closed stream and set stopped before that
			// flag is checked.
			Thread.yield();
		
			if (stopped) {
				break;
			}
		}
		
		state = 0;
	}
	
	public final int getState() {
		int state = 0;
		synchronized(stateLock) {
			state = this.state;
		}
		return state;
	}
	
	private final void setState(int state) {
		synchronized(stateLock) {
			this.state = state;
		}
	}
	
	/**
	 * Replaces any message not yet sent. The caller writes the payload into the returned stream or
	 * through writeInt, then calls sendMessage.
	 */
	public final DataOutputStream beginMessage(int type) {
		outType = type;
		outBuffer = new ByteArrayOutputStream();
		outStream = new DataOutputStream(outBuffer);
		return outStream;
	}

	public final void writeInt(int value) {
		try {
			outStream.writeInt(value);
		} catch (Exception ex) {
			setState(4);
		}
	}
	
	/**
	 * Sends type, payload length, then the payload, all through DataOutputStream. For example,
	 * type 2 with one int payload puts 4+4+4 = 12 bytes on the wire. The buffer is discarded even
	 * when the state is not 3, so a message built while disconnected is dropped.
	 */
	public final void sendMessage() {
		if (getState()==3) {
			try {
				output.writeInt(outType);
				byte[] buffer = outBuffer.toByteArray();
				output.writeInt(buffer.length);
				output.write(buffer);
				output.flush();
			} catch (Exception ex) {
				setState(4);
			}
		}
		outType = -1;
		outBuffer = null;
	}
	
	public final boolean hasMessage() {
		boolean hasMessage = false;
		synchronized(inputLock) {
			hasMessage = inType>=0;
		}
		return hasMessage;
	}
	
	public final int messageType() {
		int type;
		synchronized(inputLock) {
			type = inType;
		}
		return type;
	}
	
	public final DataInputStream openMessage() {
		DataInputStream input;
		synchronized(inputLock) {
			input = currentInput;
		}
		return input;
	}
	
	/**
	 * Reads from the published payload. If the payload runs out or no message is open, it sets
	 * state 4 and returns -1.
	 */
	public final int readInt() {
		synchronized(inputLock) {
			try {
				return currentInput.readInt();
			} catch (Exception ex) {
				setState(4);
			}
		}
		return -1;
	}
	
	/**
	 * Must be called after each message is handled. Until then, run stays blocked and no further
	 * frames are read.
	 */
	public final void closeMessage() {
		synchronized(inputLock) {
			currentInput = null;
			inType = -1;
			inputLock.notifyAll();
		}
	}
	
	/**
	 * Becomes discoverable to any inquiry so clients can find this device, blocks in acceptAndOpen
	 * until one client connects, then hides again.
	 */
	private final void acceptConnection() throws Exception {
		statusText = "Waiting for a player...";
		LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
		serverNotifier = (StreamConnectionNotifier)Connector.open(connectionUrl);
		connection = serverNotifier.acceptAndOpen();
		LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
	}
	
	/**
	 * Works in three phases: inquiry for devices, a service search on each found device, and then
	 * connection attempts on the collected URLs. Returning without throwing ends run's retry loop.
	 */
	private final void connectToServer() throws Exception {
		statusText = "Searching for phones...";
		LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
		DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
		foundDevices.removeAllElements();
		synchronized(discoveryLock) {
			inquiring = true;
			// The inquiry starts while this thread holds discoveryLock, so inquiryCompleted cannot
			// notify until wait releases the lock, and the notification is not missed.
			agent.startInquiry(DiscoveryAgent.GIAC, this);
			try {
				discoveryLock.wait();
			} catch (Exception ex) {
			}
			inquiring = false;
			// INQUIRY_TERMINATED follows cancelInquiry from close; the method returns instead of
			// throwing.
			if (inquiryResult==DiscoveryListener.INQUIRY_TERMINATED) {
				return;
			}
		}
		if (foundDevices.isEmpty()) {
			throw new Exception("No phone found");
		}
		serviceUrls.removeAllElements();
		UUID [] serviceSearchUuids = new UUID[1];
		serviceSearchUuids[0] = serviceUuid;
		int i=0;
		while (i<foundDevices.size()) {
			RemoteDevice device = (RemoteDevice)foundDevices.elementAt(i);
			statusText = "Searching phone " + (i+1) + "/" + foundDevices.size();
			synchronized(discoveryLock) {
				long start = System.currentTimeMillis();
				// Only SERVICE_SEARCH_ERROR or DEVICE_NOT_REACHABLE cause a retry, every 500 ms
				// for up to 15 s. Any other result moves on to the next device.
				while (System.currentTimeMillis()-start<15000) {	// Retry the service search for a while if it fails
					serviceSearchId = agent.searchServices(null, serviceSearchUuids, device, this);
					try {
						discoveryLock.wait();
					} catch (Exception ex) {
					}
					serviceSearchId = -1;
					if (serviceSearchResult==DiscoveryListener.SERVICE_SEARCH_TERMINATED) {
						return;
					} else if ((serviceSearchResult!=DiscoveryListener.SERVICE_SEARCH_ERROR) && 
							(serviceSearchResult!=DiscoveryListener.SERVICE_SEARCH_DEVICE_NOT_REACHABLE)) {
						break;
					}
					try {
						Thread.sleep(500);
					} catch (Exception ex) {
					}
				}
			}
			i++;
		}
		if (serviceUrls.isEmpty()) {
			throw new Exception("No game found");
		}
		statusText = "Connecting...";
		i=0;
		// The first URL that opens wins, so for each service the weakest security setting is tried
		// first.
		while (i<serviceUrls.size()) {
			try {
				connection = (StreamConnection)Connector.open((String)serviceUrls.elementAt(i));
				break;
			} catch (Exception ex) {
			}
			i++;
		}
		if (connection==null) {
			throw new Exception("Cannot connect");
		}
	}
	
	/**
	 * Devices of any other major class are ignored. foundDevices keeps the order in which devices
	 * were discovered.
	 */
	public final void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
		int type = cod.getMajorDeviceClass();
		// Major device class 512 = phone, 256 = computer
		if ((type==512) || (allowComputers && (type==256))) {
			foundDevices.addElement(btDevice);
			statusText = "Searching for phones (" + foundDevices.size() + ")";
		}
	}

	public final void inquiryCompleted(int discType) {
		inquiryResult = discType;
		synchronized(discoveryLock) {
			discoveryLock.notifyAll();
		}
	}

	public final void servicesDiscovered(int transId, ServiceRecord[] servRecord) {
		for (int i=0; i<servRecord.length; i++) {
			ServiceRecord record = servRecord[i];
			DataElement serviceClasses = record.getAttributeValue(0x0001);	// Service Class ID List
			if ((serviceClasses!=null) && (DataElement.DATSEQ == serviceClasses.getDataType())) {
				// Search for our service
				boolean isOurService = false;
				for (Enumeration e = (Enumeration)serviceClasses.getValue(); e.hasMoreElements(); ) {
					DataElement service = (DataElement)e.nextElement();
					if (service.getDataType()==DataElement.UUID && service.getValue().equals(serviceUuid)) {
						isOurService = true;
						break;
					}
				}
				if (isOurService) {
					// Get the RFCOMM channel
					DataElement protocols = record.getAttributeValue(0x0004);	// Protocol Descriptor List
					if ((protocols!=null) && (DataElement.DATSEQ == protocols.getDataType())) {
						long port = -1;
						for (Enumeration e = (Enumeration)protocols.getValue(); e.hasMoreElements(); ) {
							DataElement protocol = (DataElement)e.nextElement();
							if (protocol.getDataType()==DataElement.DATSEQ) {
								Enumeration protocolEnum = (Enumeration)protocol.getValue();
								if (protocolEnum.hasMoreElements()) {
									DataElement protocolService = (DataElement)protocolEnum.nextElement();
									if ((protocolService.getDataType()==DataElement.UUID) && (protocolService.getValue().equals(rfcommUuid)) && 
											protocolEnum.hasMoreElements()) {
										DataElement portElement = (DataElement)protocolEnum.nextElement();
										if (portElement.getDataType()==DataElement.U_INT_1) {
											port = portElement.getLong();
											break;
										}
									}
								}
							}
						}
						// A matching record with no one-byte RFCOMM channel adds no URLs.
						if (port==-1) {
							continue;
						}
						for (int j=0; j<securitySuffixes.length; j++) {
							serviceUrls.addElement("btspp://" + record.getHostDevice().getBluetoothAddress() + ":" + port + securitySuffixes[j]);
						}
					}
				}
			}
		}
	}

	public final void serviceSearchCompleted(int transId, int responseCode) {
		serviceSearchResult = responseCode;
		synchronized(discoveryLock) {
			discoveryLock.notifyAll();
		}
	}

	public final void run() {
		// The discoverable mode is saved here so it can be restored when the thread ends.
		int originalDiscoverable = -1;
		try {
			originalDiscoverable = LocalDevice.getLocalDevice().getDiscoverable();
		} catch (Exception ex) {
		}
		try {
			if (getState()==1) {
				acceptConnection();
			} else if (getState()==2) {
				boolean notConnected = true;
				// The client keeps searching until connectToServer returns without throwing, or until
				// close() is called. A failed search is tried again after 500 ms.
				while (notConnected && getState()==2) {
					try {
						connectToServer();
						notConnected = false;
					} catch (Exception ex) {
						try {
							Thread.sleep(500);
						} catch (Exception ex2) {
						}
					}
				}
			}
			
			// Reached after the server accepts a client or the client's search loop ends.
			statusText = "Connected";
			input = connection.openDataInputStream();
			output = connection.openDataOutputStream();
			setState(3);
			while (true) {
				int type = input.readInt();
				int length = input.readInt();
				if (length < 0) {
					throw new IOException("Invalid message length");
				}
				// The initial allocation is capped at 1024 bytes, so a large claimed length does
				// not allocate everything up front. A length of 3000 is read in chunks of at most
				// 1024 bytes, and a length of 0 yields an empty payload with a 1-byte chunk.
				ByteArrayOutputStream received = new ByteArrayOutputStream(Math.min(length, 1024));
				byte[] chunk = new byte[Math.max(1, Math.min(length, 1024))];
				while (length>0) {
					int read = input.read(chunk, 0, Math.min(length, chunk.length));
					if (read < 0) {
						throw new EOFException();
					}
					received.write(chunk, 0, read);
					length -= read;
				}
				byte[] buffer = received.toByteArray();
				// One message is published at a time, and this thread blocks until closeMessage or
				// close notifies.
				synchronized(inputLock) {
					inType = type;
					currentInput = new DataInputStream(new ByteArrayInputStream(buffer));
					try {
						inputLock.wait();
					} catch (Exception ex) {
					}
				}
			}
		} catch (Exception ex) {
			// Any exception, including the closed stream after close, ends the thread with
			// stopped set and state 4.
			if (originalDiscoverable!=-1) {
				try {
					LocalDevice.getLocalDevice().setDiscoverable(originalDiscoverable);
				} catch (Exception ex2) {
				}
			}
			synchronized(stateLock) {
				this.stopped = true;
				this.state = 4;
				stateLock.notifyAll();
			}
		}
	}
}
