/*
 * Holds one mutable prefix and URI pair, edited directly by the table.
 */
package alvador;

public class NSBinding 
{
  public String prefix="";
  public String uri="";
  public NSBinding(String prefix,String uri)
  {
  	this.prefix=prefix;
  	this.uri=uri;
  }
}
