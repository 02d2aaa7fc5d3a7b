package plugins.schaltung.zweipol;

/** Open terminals (Leerlauf): no current flows */
public class ZPLL extends ZPObjektVariable {

	public ZPLL() {
		this("");
	}

	/**
	 * Takes no argument or fixed value; ZPParser.bauteil drops both when it reads LL.
	 */
	public ZPLL(String index) {
		super(ZPType.LL, index, null, null, false);
	}
}
