/**
 * Port access contract: readPort returns the value at a port number, and writePort stores a value
 * to one.
 */
public interface IntOp {
	public abstract int readPort(int port);

	public abstract void writePort(int port, int value);
}
