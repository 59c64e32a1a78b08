/*
 * Checks Brazilian CPF (11 digits) and CNPJ (14 digits) numbers by recomputing their two trailing
 * check digits with modulo-11 weights and comparing the result with the digits given.
 */
package com.gardera.ineltec.utils;

public class CpfValidator {
    private static final int[] cpfWeights = {11, 10, 9, 8, 7, 6, 5, 4, 3, 2};
    private static final int[] cnpjWeights = {6, 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2};

    /**
     * Weights line up from the right: digit i uses weights[weights.length - num.length() + i], so
     * 9 CPF digits use weights 10..2 and 10 digits use 11..2, while 12 CNPJ digits skip the
     * leading 6.
     */
    private static int computeCheckDigit(String num, int[] weights) {
        int sum = 0;
        int digit = 0;
        for(int i=num.length()-1; i>=0; i--) {
            // A non-digit character makes parseInt throw NumberFormatException; isCPF_OR_CNPJ
            // screens for this, but direct callers of isValidCPF and isValidCNPJ must do it
            // themselves.
            digit =Integer.parseInt(num.substring(i,i+1))* weights[weights.length - num.length()+i];
            sum += digit;
        }
        // Remainders 0 and 1 both give digit 0. For example, sum 105 leaves remainder 6 and gives
        // digit 5, while sum 100 leaves remainder 1 and gives 0.
        sum = 11-(sum % 11);
        return (sum > 9) ? 0 : sum;
    }

    /**
     * Digits only, dispatched on length: 11 means CPF and 14 means CNPJ. null, any other length
     * or any other character returns false, so formatted input such as "123.456.789-09" is
     * refused.
     */
    public static boolean isCPF_OR_CNPJ(String cpfCnpj) {
        boolean match = false;
        if(cpfCnpj != null && cpfCnpj.matches("[0-9]*")) {

            if(cpfCnpj.length() == 11)
                match = isValidCPF(cpfCnpj);
            else if(cpfCnpj.length() == 14)
                match = isValidCNPJ(cpfCnpj);
        }
        return match;
    }


    public static boolean isValidCPF(String cpf) {
        boolean match = false;
        if(cpf != null && cpf.length() == 11) {
            Integer digit1 = computeCheckDigit(cpf.substring(0, 9), cpfWeights);
            Integer digit2 = computeCheckDigit(cpf.substring(0, 9) + digit1, cpfWeights);
            match = cpf.equals(cpf.substring(0, 9) + digit1.toString() + digit2.toString());
        }
        return match;
    }

    public static boolean isValidCNPJ(String cnpj) {
        boolean match = false;
        if(cnpj != null && cnpj.length() == 14) {
            Integer digit1 = computeCheckDigit(cnpj.substring(0,12), cnpjWeights);
            Integer digit2 = computeCheckDigit(cnpj.substring(0,12) + digit1, cnpjWeights);
            match = cnpj.equals(cnpj.substring(0, 12) + digit1.toString() + digit2.toString());
        }
        return match;
    }
}
