// Stand-in for the host engine that loads this plug-in (not the real engine): a section of a file
// layout; its fields are named by their titles.
package Jewel.Engine.Interfaces;

public interface IFileSection
{
	String[] getFields();
}
