package ca.pelvirex.util.text;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Counts how often each object is sampled; equal objects are counted under one entry through the
 * map's equals and hashCode.
 */
public class Sampler {

	public Set<Sampling>	samplings	= new TreeSet<Sampling>();
	private Map<Object, Sampling>	samplingsByObject	= new HashMap<Object, Sampling>();

	public Sampler() {
		
	}
	
	public void sample(Object toSample) {
		Sampling s = samplingsByObject.get(toSample);
		// The first sighting starts at a count of one; later sightings increment that entry.
		if(s == null)
			s = new Sampling(toSample);
		else {
			s.inc();
			samplingsByObject.remove(toSample);
		}
		samplingsByObject.put(toSample, s);
	}
	
	public Object getMostCommon() {
		// Ordered by count, so the last sampling is the most common (one of them on a tie).
		TreeSet<Sampling> sorted = new TreeSet<Sampling>(samplingsByObject.values());
		samplings = sorted;
		if(samplings.size() > 0)
			return sorted.last().object;
		else 
			return null;
	}
	
	/**
	 * A sampled object with its count; instances order by count ascending, then by the object's text.
	 */
	public static class Sampling implements Comparable<Sampling> {
		public Integer	count	= new Integer(1);
		public Object	object;
		
		public Sampling(Object toSample) {
			object = toSample;
		}
		public void inc() {
			count++;
		}
		
		public int compareTo(Sampling o) {
			// Equal counts are ordered by the objects' text, so neither entry is dropped from a set.
			return count.equals(o.count) ? String.valueOf(object).compareTo(String.valueOf(o.object)) : count.compareTo(o.count);
		}
	}
}
