/*
 * A public-field record for one NTRIP caster or stream table entry, filled field by field.
 */
package de.eltarix.coreapk;

public class NtripSource
{
  public String m_Network;
  public String m_PortNr;
  public String m_Identifier;
  public String m_MountPoint;
  public String m_Generator;
  public String m_Country;
  public double m_Distance;
}
