/**
 * Stand-in for the carrier's SMS payment, which is not rebuilt here. It sends nothing and always
 * answers unpaid.
 */
public class SmsPayment
{
	/** Charges for purchase item; true once the carrier has billed it. */
	public boolean charge(int item)
	{
		return false;
	}
}
