// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.config.P3;

public enum ProductType {
    BigBanana, Grape2, KumquatS, N1, Orange, Pomato;
    public static Object litchiC;
}
