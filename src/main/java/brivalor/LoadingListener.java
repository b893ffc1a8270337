package brivalor;

public interface LoadingListener {
}
