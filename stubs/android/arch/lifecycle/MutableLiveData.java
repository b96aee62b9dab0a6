/* Stand-in for the android.arch.lifecycle class of this name that support 28.0.0 calls (android.arch 1.1.1 is not served). */
package android.arch.lifecycle;

public class MutableLiveData<T> extends LiveData<T> {
    @Override public void postValue(T value) { super.postValue(value); }
    @Override public void setValue(T value) { super.setValue(value); }
}
