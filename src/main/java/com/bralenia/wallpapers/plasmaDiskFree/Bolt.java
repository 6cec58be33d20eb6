/*
 * Each bolt keeps a random angle, delay, region and flip sign, which update rerolls once its frame
 * counter passes the delay. The static region tables are reordered by shuffle. The static numBolts
 * bounds the region index for every bolt, so setNumBolts on any one bolt changes it for all of
 * them.
 */
package com.bralenia.wallpapers.plasmaDiskFree;

import java.util.Random;

public class Bolt{
    static final Random rand = new Random();
    public float angle, delay, x , y;
    public int frameCount;
    public int region;
    public int boltNumber = 0;
    public int flipped;
    public static int firstReadyCount = 0;
    public static int secondReadyCount = 0;

    public static int numBolts = 8;
    public static int boltCount = 0;

    public static Element[] regions1 = new Element[8];
    public static Element[] regions2 = new Element[8];


    public Bolt(float xPos, float yPos){
        x = xPos;
        y = yPos;
        angle = rand.nextFloat()*360;
        // The first delay is 1 to 7 frames; later rerolls use 1 to 6.
        delay = rand.nextFloat()*6+1;
        region = rand.nextInt(numBolts);
        frameCount = 0;
        boltNumber = Bolt.boltCount;
        boltCount++;
    }

    public void update(){
        // The counter must exceed the delay, so a delay of 2.5 rerolls when frameCount reaches 3.
        if(frameCount > delay){
          angle = rand.nextFloat()*360;
          delay = rand.nextFloat()*5+1;
          region = rand.nextInt(numBolts);

          if(rand.nextInt(2)==1){flipped = 1;}
          else{flipped = -1;}

          frameCount = 0;
        }

        frameCount++;
    }

    public void setNumBolts(int num){
        numBolts = num;
    }

    public static void shuffle() {
        // A table is reshuffled only when its counter exceeds one; both counters reset either way.
        if(firstReadyCount>1) {
            regions1 = knuthShuffle(regions1);
        }
        if(secondReadyCount>1){
            regions2 = knuthShuffle(regions2);
        }

        secondReadyCount = 0;
        firstReadyCount = 0;
    }

    private static Element[] knuthShuffle(Element[] array) {
        // Swaps the first ready element's value with each later ready element in turn; the inner
        // loop runs k to the end, so the outer loop stops after that pass. For example, values
        // A,B,C, all ready, become C,A,B.
        for (int k = 0; k < array.length-1; k++) {
            if(array[k].ready) {
                int tempStart = k;
                k++;
                while (k < array.length) {

                    if (array[k].ready) {
                        int temp = array[k].value;
                        array[k].value = array[tempStart].value;
                        array[tempStart].value = temp;
                    }

                    k++;
                }
            }
        }
        return array;
   }

    public class Element{
        public int value;
        public boolean ready;

        Element(int v, boolean r){
            value = v;
            ready = r;
        }
    }
}
