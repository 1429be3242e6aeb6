/*
 * A process-wide unit setting, metric by default, that supplies unit labels and converts metre and
 * Celsius values for display.
 */
package com.norlatro.solutionsskovde.hj_automationsteknik;

public class ImperialMetric {
   private boolean metric = true; //true metric, false imperial
   private static ImperialMetric instance = null;

   public static ImperialMetric getInstance() {
      if(instance == null) instance = new ImperialMetric();
      return instance;
   }

   public float getImperialMetricMultiplier() {
      return metric ? 1 : 3;
   }

   public boolean getMetric() {
      return metric;
   }
   public void setMetric(boolean newMetric) {
      metric = newMetric;
   }

   public String getLengthUnit() {
      return metric ? "m" : "ft";
   }

   public String getTempUnit() {
      return metric ? "°C" : "°F";
   }

   //Convert meters value to current unit.
   public float convertMeters(float m) {
      // Feet are metres divided by 0.3048, so 10 m gives about 32.81 ft.
      return metric ? m : m/0.3048f;
   }
   public float convertTemperature(float c){
      // 20 °C gives 1.8 × 20 + 32 = 68 °F.
      return metric ? c : 1.8f * c+32;
   }

}
