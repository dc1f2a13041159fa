/*
 * Holds the thresholds and causal pairs for a variant-level MR step, and turns a key/value option
 * map into them. The nested Converter reads six keys, falls back to defaults for missing or empty
 * values, checks that each numeric threshold lies in [0,1], and passes the results to the
 * constructor. uniqueCode then condenses four of those thresholds into one digest string for
 * tracking.
 */
package edu.ixlaza.pmglab.kggsum.command.converter;

import edu.ixlaza.pmglab.MR.CausalPair;
import edu.ixlaza.pmglab.commandParser.converter.IDynamicConverter;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;
import edu.ixlaza.pmglab.executor.track.ITrack;

import java.util.Map;

public class VariantMROptions{
    public float ldPruneCut;
    public double effPCut;
    public double initPCut;
    public float ldStickCut;
    /**
     * Stays null when the causalPair option is absent or empty; otherwise holds one entry per
     * comma-separated item, with 1-based input numbers stored 0-based.
     */
    public CausalPair[] causalPairs;
    public String effPCutMutiCorrectMethod;

    public VariantMROptions(float ldPruneCut, double effPCut, String effPCutMutiCorrectMethod,
                            double initPCut,
                            float ldStickCut,
                            CausalPair[] causalPairs
    ) {
        this.ldPruneCut = ldPruneCut;
        this.effPCut = effPCut;
        this.initPCut= initPCut;
        this.ldStickCut= ldStickCut;
        this.causalPairs = causalPairs;
        this.effPCutMutiCorrectMethod = effPCutMutiCorrectMethod;
    }

    /**
     * generate the unique code for variant MR, used for track
     */
    public String uniqueCode(){
        StringBuilder sb = new StringBuilder();
        sb.append(this.ldPruneCut);
        sb.append(",");
        sb.append(this.ldStickCut);
        sb.append(",");
        sb.append(this.effPCut);
        sb.append(",");
        sb.append(this.initPCut);
        // With the defaults the hashed text is "0.1,0.8,0.001,0.5", since the floats print as 0.1
        // and 0.8 and the double 1E-3 prints as 0.001.
        return ITrack.digest(sb.toString());

    }

    public static class Converter implements IDynamicConverter<VariantMROptions> {
        public Converter() {
        }

        @Override
        public VariantMROptions convert(String name, Map<String, String> options) {
            // A key that is missing from the map, or maps to an empty string, leaves the matching
            // default in place.
            String causalPairsOption = options.get("causalPair");
            String ldPruneCutOption = options.get("ldPruneCut");
            String ldStickCutOption = options.get("ldStickCut");
            String effPCutOption = options.get("effIVPCut");
            String effPCutCorrectOption = options.get("effIVPCorrect");
            String initPCutOption = options.get("initIVPCut");
            CausalPair[] causalPairs=null;

            if(causalPairsOption!=null && !causalPairsOption.isEmpty()){
                String[] causalPairsStr = causalPairsOption.split(",");
                causalPairs = new CausalPair[causalPairsStr.length];
                for(int i=0;i<causalPairs.length;i++){
                    // Each item is lower-cased and split on "t": "2S1T3" gives ["2s1","3"], and
                    // "1t3" gives ["1","3"]. An item without a "t" leaves pair with one element,
                    // so reading pair[1] throws.
                    String[] pair = causalPairsStr[i].toLowerCase().split("t");
                    pair[0] = pair[0].toLowerCase();
                    if(pair[0].contains("s")){
                        String[] pair0 = pair[0].split("s");
                        // For "2s1t3", splitting "2s1" on "s" gives 2 and 1, so the call is
                        // CausalPair(1, 0, 2) after subtracting 1 from each number.
                        causalPairs[i]= new CausalPair(Integer.parseInt(pair0[0])-1,Integer.parseInt(pair0[1])-1,Integer.parseInt(pair[1])-1);
                    }
                    else{
                        // Without an "s" the first argument is -1, so "1t3" becomes CausalPair(-1,
                        // 0, 2); non-numeric parts throw NumberFormatException.
                        causalPairs[i]= new CausalPair(-1,Integer.parseInt(pair[0])-1,Integer.parseInt(pair[1])-1);
                    }
                }
            }

            double effPCut=1E-3;
            // Text that Double.parseDouble cannot read throws NumberFormatException rather than
            // ParameterException.
            if(effPCutOption != null && !effPCutOption.isEmpty()){
                effPCut = Double.parseDouble(effPCutOption);
                if(effPCut<0||effPCut>1.0){
                    String message = "The effIVPCut (threshold to include IVs) in --pcmr is beyond the range (0,1]";
                    throw new ParameterException(message);
                }
            }

            if(effPCutCorrectOption != null && !effPCutCorrectOption.isEmpty()){
                // The comparison is exact and case-sensitive, so "Bonf" is rejected; when a name
                // matches, the original string is what reaches the constructor.
                String[] methodNames = new String[]{"bonf","fixed","bhfdr","byfdr"};
                int index=-1;
                for(int i=0;i<methodNames.length;i++){
                    if (effPCutCorrectOption.equals(methodNames[i])){
                        index = i;
                    }
                }
                if(index<0){
                    String message = "The effIVPCorrect (multiple testing method for variants) in --pcmr is not recognized for <bonf/fixed/bhdfr>!";
                    throw new ParameterException(message);
                }
            }

            double initPCut=0.5;
            if(initPCutOption != null && !initPCutOption.isEmpty()){
                initPCut = Double.parseDouble(initPCutOption);
                if(initPCut<0||initPCut>1.0){
                    String message = "The initIVPCut (threshold to include initial IVs) in --pcmr is beyond the range (0,1]";
                    throw new ParameterException(message);
                }
            }


            // The LD cuts are parsed as floats, and the range check accepts both 0 and 1.
            float ldPruneCut=0.1f;
            if(ldPruneCutOption != null && ldPruneCutOption.length()>0){
                ldPruneCut = Float.parseFloat(ldPruneCutOption);
                if(ldPruneCut<0||ldPruneCut>1.0){
                    String message = "The ldPruneCut (r2 threshold for LD pruning) in --pcmr is beyond the range (0,1]";
                    throw new ParameterException(message);
                }
            }

            float ldStickCut=0.8f;
            if(ldStickCutOption != null && !ldStickCutOption.isEmpty()){
                ldStickCut = Float.parseFloat(ldStickCutOption);
                if(ldStickCut<0||ldStickCut>1.0){
                    String message = "The ldStickCut (r2 threshold for LD sticking) in --pcmr is beyond the range (0,1]";
                    throw new ParameterException(message);
                }
            }
            // The arguments follow the constructor's order, which differs from the field order:
            // effPCut comes before the correction method, then initPCut.
            VariantMROptions fileMeta = new VariantMROptions(ldPruneCut,effPCut,effPCutCorrectOption,initPCut,ldStickCut,causalPairs);

            return fileMeta;
        }
    }
}
