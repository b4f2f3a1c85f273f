public interface IntOp {
	public abstract int transform(int color);

	public abstract void put(int index, int value);
}
