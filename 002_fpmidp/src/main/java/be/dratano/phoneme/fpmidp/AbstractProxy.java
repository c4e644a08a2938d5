/*
 * Base for proxies that take string-array commands, return string-array results and release their
 * resources in finish.
 */
package be.dratano.phoneme.fpmidp;

import java.util.HashMap;

abstract class AbstractProxy {
          
  HashMap<String, Object> objects = new HashMap<String, Object>();
      
  public abstract String[] process(String[] args);
  
  public abstract void finish();
  
}
