// Stand-in for the platform's multilingual text: the value for the current locale.
package kd.bos.dataentity.entity;

public interface ILocaleString {

    String getLocaleValue();
}
