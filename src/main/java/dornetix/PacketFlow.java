/*
 * Callback with one method that receives each packet as a byte array.
 */
package dornetix;

public interface PacketFlow {

public void writePacket(byte[] packet);

}
