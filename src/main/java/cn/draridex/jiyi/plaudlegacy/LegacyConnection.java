/*
 * Runs one GATT session with a recorder: connect links to it, discovers services, raises the MTU,
 * subscribes and handshakes, and then request, files and download exchange packets. Callbacks on
 * the main looper push notifications into a bounded queue. The synchronized, blocking methods poll
 * that queue from a worker thread. Latches pair each GATT operation with its callback. Teardown
 * sets closed, opens every latch and queues an empty packet, so waiting calls fail in check().
 */
package cn.draridex.jiyi.plaudlegacy;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public final class LegacyConnection implements AutoCloseable {
  /**
   * Expands a 16-bit Bluetooth SIG short UUID into the full 128-bit form on the standard base
   * UUID.
   */
  private static UUID uuid(String s){ return UUID.fromString("0000"+s+"-0000-1000-8000-00805f9b34fb"); }
  private final Context context; private final Consumer<byte[]> observer;
  /**
   * Holds at most 512 packets; when it is full, notifyPacket closes the connection rather than
   * dropping a packet.
   */
  private final BlockingQueue<byte[]> packets=new ArrayBlockingQueue<>(512);
  private final CountDownLatch connected=new CountDownLatch(1), services=new CountDownLatch(1), mtu=new CountDownLatch(1);
  /**
   * Replaced before each write or subscription, so the callback counts down the latch of the
   * current operation.
   */
  private volatile CountDownLatch written=new CountDownLatch(0), subscribed=new CountDownLatch(0);
  private volatile BluetoothGatt gatt; private volatile int lastStatus; private volatile boolean closed; private BluetoothGattCharacteristic write;
  /**
   * Status 0 with state 2 means connected. Any failing status or a disconnect tears down instead:
   * it opens all latches and queues an empty packet. The observer gets an empty array only if
   * closed was not already set.
   */
  private final BluetoothGattCallback callback=new BluetoothGattCallback(){ public void onConnectionStateChange(BluetoothGatt g,int s,int n){lastStatus=s;if(s==0&&n==2)connected.countDown();else if(n==BluetoothProfile.STATE_DISCONNECTED||s!=0){boolean was=closed;closed=true;connected.countDown();services.countDown();mtu.countDown();written.countDown();subscribed.countDown();packets.offer(new byte[0]);if(!was)observer.accept(new byte[0]);}} public void onServicesDiscovered(BluetoothGatt g,int s){lastStatus=s;services.countDown();} public void onMtuChanged(BluetoothGatt g,int m,int s){lastStatus=s;mtu.countDown();} public void onDescriptorWrite(BluetoothGatt g,BluetoothGattDescriptor d,int s){lastStatus=s;subscribed.countDown();} public void onCharacteristicWrite(BluetoothGatt g,BluetoothGattCharacteristic c,int s){lastStatus=s;written.countDown();}
    // Copies the value so the queued array does not share the characteristic's buffer; empty
    // payloads are dropped because an empty array signals teardown.
    private void notifyPacket(byte[] value) { if(closed||value==null||value.length==0)return; byte[] v=value.clone(); if(!packets.offer(v)){close();return;} observer.accept(v); }
    public void onCharacteristicChanged(BluetoothGatt g,BluetoothGattCharacteristic c,byte[] value){ notifyPacket(value); }
    public void onCharacteristicChanged(BluetoothGatt g,BluetoothGattCharacteristic c){ notifyPacket(c.getValue()); }};
  public LegacyConnection(Context context,Consumer<byte[]> observer){this.context=context.getApplicationContext();this.observer=observer;}
  private void check()throws IOException{if(closed)throw new IOException("Device disconnected (GATT "+lastStatus+")");}
  /**
   * Checks run in this order: timeout, then disconnect, then the status saved by the callback.
   * Teardown also opens latches, so check() is what tells a real completion from a disconnect.
   */
  private void await(CountDownLatch l,int seconds)throws IOException,InterruptedException{if(!l.await(seconds,TimeUnit.SECONDS))throw new IOException("Device response timed out");check();if(lastStatus!=BluetoothGatt.GATT_SUCCESS)throw new IOException("GATT operation failed: "+lastStatus);}
  /**
   * Blocks on callbacks delivered to the main looper, so it must run on a worker thread. Steps
   * follow GATT order with these timeouts: connect 20 s, discovery 15 s, MTU 93 in 10 s, then
   * subscriptions, with battery only if present. The handshake must then answer command 1 within
   * 15 s with byte 3 equal to 0; a reply shorter than 4 bytes is reported as -1.
   */
  public synchronized byte[] connect(String address,String key,int portVersion)throws IOException,InterruptedException{if(Looper.myLooper()==Looper.getMainLooper())throw new IllegalStateException("Use an IO worker");if(portVersion!=10)throw new IOException("Unverified legacy firmware protocol: "+portVersion);BluetoothAdapter adapter=context.getSystemService(BluetoothManager.class).getAdapter();if(adapter==null||!adapter.isEnabled())throw new IOException("Bluetooth unavailable");gatt=adapter.getRemoteDevice(address).connectGatt(context,false,callback,BluetoothDevice.TRANSPORT_LE,BluetoothDevice.PHY_LE_1M_MASK,new Handler(Looper.getMainLooper()));await(connected,20);if(!gatt.discoverServices())throw new IOException("Service discovery refused");await(services,15);BluetoothGattService s=gatt.getService(uuid("1910"));if(s==null)throw new IOException("Missing ALBETO service");write=s.getCharacteristic(uuid("2bb1"));BluetoothGattCharacteristic read=s.getCharacteristic(uuid("2bb0"));if(write==null||read==null)throw new IOException("Missing ALBETO characteristics");if(!gatt.requestMtu(93))throw new IOException("MTU request refused");await(mtu,10);subscribe(read);BluetoothGattService battery=gatt.getService(uuid("180f"));if(battery!=null){BluetoothGattCharacteristic level=battery.getCharacteristic(uuid("2a19"));if(level!=null&&level.getDescriptor(uuid("2902"))!=null)subscribe(level);}byte[] response=request(LegacyPackets.handshake(key),1,15);if(response.length<4||LegacyPackets.u8(response,3)!=0)throw new IOException("Handshake rejected: "+(response.length<4?-1:LegacyPackets.u8(response,3)));return response;}
  /**
   * Sets a fresh latch before writing the standard enable value to descriptor 2902, then waits 10
   * s for onDescriptorWrite. API 33 and later use the overload that returns a status code.
   */
  private void subscribe(BluetoothGattCharacteristic c)throws IOException,InterruptedException{BluetoothGattDescriptor d=c.getDescriptor(uuid("2902"));if(d==null||!gatt.setCharacteristicNotification(c,true))throw new IOException("Notifications unavailable");subscribed=new CountDownLatch(1);boolean ok;if(Build.VERSION.SDK_INT>=33)ok=gatt.writeDescriptor(d,BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)==BluetoothGatt.GATT_SUCCESS;else{d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);ok=gatt.writeDescriptor(d);}if(!ok)throw new IOException("Notification subscription refused");await(subscribed,10);}
  /**
   * Clears stale packets first so an older notification cannot answer this command, then skips
   * other command ids until one matches or the deadline passes. Example: 15 s gives a 15000 ms
   * deadline, and each poll waits the time left, at least 1 ms.
   */
  public synchronized byte[] request(byte[] packet,int command,int seconds)throws IOException,InterruptedException{packets.clear();write(packet);long deadline=SystemClock.elapsedRealtime()+seconds*1000L;while(SystemClock.elapsedRealtime()<deadline){check();byte[] response=packets.poll(Math.max(1,deadline-SystemClock.elapsedRealtime()),TimeUnit.MILLISECONDS);if(response==null)break;if(LegacyPackets.commandId(response)==command)return response;}throw new IOException("No response to command "+command);}
  /**
   * Collects command-26 pages: an 11-byte header with the total at offset 7 and the start index at
   * offset 9, then 10-byte entries. Pages must arrive in order and repeat the same total, capped
   * at 10000. Example: 25 entries could arrive in pages starting at 0, 10 and 20. An empty page
   * before the total is reached is rejected; a total of 0 ends after one page.
   */
  public synchronized List<LegacyRecording> files()throws IOException,InterruptedException{packets.clear();write(LegacyPackets.listFiles());List<LegacyRecording> out=new ArrayList<>();int total=-1;while(total<0||out.size()<total){byte[] p=next(15);if(LegacyPackets.commandId(p)!=26)continue;if(p.length<11||(p.length-11)%10!=0)throw new IOException("Malformed recording list");int count=(int)LegacyPackets.unsigned(p,7,2),start=(int)LegacyPackets.unsigned(p,9,2);if(count>10_000||(total>=0&&count!=total))throw new IOException("Invalid recording count");if(start!=out.size())throw new IOException("Recording list is incomplete");total=count;for(int i=11;i<p.length;i+=10)out.add(new LegacyRecording(LegacyPackets.unsigned(p,i,4),LegacyPackets.unsigned(p,i+4,4),LegacyPackets.u8(p,i+8),LegacyPackets.u8(p,i+9)));if(out.size()>total||(out.size()<total&&p.length==11))throw new IOException("Invalid recording list page");}return out;}
  /**
   * Checks again after polling, so the empty packet queued on teardown becomes an IOException
   * instead of a result.
   */
  private byte[] next(int seconds)throws IOException,InterruptedException{check();byte[] p=packets.poll(seconds,TimeUnit.SECONDS);check();if(p==null)throw new IOException("Device response timed out");return p;}
  public static final class Transfer{public final File file;public final int deviceCrc;Transfer(File f,int crc){file=f;deviceCrc=crc;}}
  /**
   * Resumes at dest's current length. Packets whose first byte is 2 carry data: session at offset
   * 1, position at 5, length at 9, payload from 10. Chunks from other sessions, and 0xFFFFFFFF
   * positions once the file is full, are ignored. Gaps are rejected, and an earlier chunk must end
   * by the current offset and match the bytes on disk. Example: offset 4000 plus an 80-byte chunk
   * at 4000 gives 4080. Command 29 succeeds only when offset equals the recording size; any other
   * exit sends stopSync unless the link is already closed.
   */
  public synchronized Transfer download(LegacyRecording r,File dest,Consumer<Long>progress)throws IOException,InterruptedException{if(r.bytes<=0||r.bytes>512L*1024*1024)throw new IOException("Unsupported recording size");packets.clear();long offset=dest.exists()?dest.length():0;if(offset>r.bytes)throw new IOException("Invalid retained transfer");boolean complete=false;try(RandomAccessFile out=new RandomAccessFile(dest,"rw")){write(LegacyPackets.sync(r.session,offset,r.bytes));while(true){byte[] p=next(20);boolean opus=p.length>0&&LegacyPackets.u8(p,0)==2;if(!opus&&LegacyPackets.commandId(p)==29){if(p.length<9||LegacyPackets.unsigned(p,3,4)!=r.session||offset!=r.bytes)throw new IOException("Transfer tail does not match complete file");out.getFD().sync();complete=true;return new Transfer(dest,(int)LegacyPackets.unsigned(p,7,2));}if(!opus)continue;if(p.length<10)throw new IOException("Truncated transfer chunk");long session=LegacyPackets.unsigned(p,1,4),at=LegacyPackets.unsigned(p,5,4);int len=LegacyPackets.u8(p,9);if(session!=r.session)continue;if(at==0xFFFFFFFFL&&offset==r.bytes)continue;if(len<=0||p.length!=len+10||at>offset||at+len>r.bytes)throw new IOException("Invalid transfer chunk range: header="+LegacyPackets.hex(Arrays.copyOf(p,Math.min(10,p.length)))+", packetBytes="+p.length+", expectedOffset="+offset+", total="+r.bytes);if(at<offset){if(at+len>offset)throw new IOException("Overlapping transfer chunk");out.seek(at);byte[] old=new byte[len];out.readFully(old);if(!Arrays.equals(old,Arrays.copyOfRange(p,10,p.length)))throw new IOException("Conflicting duplicate chunk");continue;}out.seek(offset);out.write(p,10,len);offset+=len;progress.accept(offset);}}finally{if(!complete&&!closed)try{write(LegacyPackets.stopSync());}catch(IOException ignored){}}}
  /**
   * Only packets on the allowlist are sent, as acknowledged writes awaited for up to 10 s. Because
   * every caller is synchronized, one GATT write is in flight at a time.
   */
  private void write(byte[] data)throws IOException,InterruptedException{check();if(!LegacyPackets.allowed(data))throw new IOException("Command not in legacy operation allowlist");written=new CountDownLatch(1);boolean ok;if(Build.VERSION.SDK_INT>=33)ok=gatt.writeCharacteristic(write,data,BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)==BluetoothGatt.GATT_SUCCESS;else{write.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);write.setValue(data);ok=gatt.writeCharacteristic(write);}if(!ok)throw new IOException("GATT write refused");await(written,10);}
  /**
   * Not synchronized, so it can wake a thread blocked in another method: latches open, the empty
   * packet ends polling, and the observer is notified only on the first teardown.
   */
  @Override public void close(){boolean notify=!closed;closed=true;connected.countDown();services.countDown();mtu.countDown();written.countDown();subscribed.countDown();BluetoothGatt g=gatt;if(g!=null){g.disconnect();g.close();}packets.offer(new byte[0]);if(notify)observer.accept(new byte[0]);}
}
