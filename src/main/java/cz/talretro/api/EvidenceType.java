package cz.talretro.api;

/**
 * Typ evidence; cesta je jeji jmeno v cestach k XSL transformacim.
 */
public enum EvidenceType
{
  /**
   * The path string is looked up as a directory in XSL transformation paths, so renaming it
   * changes which transformations are found.
   */
  BANKA("banka");

  private final String path;

  EvidenceType(String path)
  {
    this.path = path;
  }

  public String getPath()
  {
    return path;
  }
}
