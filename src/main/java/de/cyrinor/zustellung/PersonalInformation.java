/*
 * Holds an employee's last name, first name and employee number, trimmed when set. A lock flag
 * makes the setters ignore new values until piUnlock is called.
 */
package de.cyrinor.zustellung;

    /**
     * class for storing personal information
     */
    class PersonalInformation {

        private String piLastname;
        private String piFirstname;
        private String piEmployeeNumer;
        private Boolean piLock;

        /**
         * The name and number fields stay null until they are set or cleared; only the lock starts
         * out false.
         */
        PersonalInformation() {
            piLock = false;
        }

        private PersonalInformation(String lastname, String firstname, String employeeNumber) {
            piLastname = lastname;
            piFirstname = firstname;
            piEmployeeNumer = employeeNumber;
            piLock = false;
        }

        String getPiLastname() {
            return piLastname;
        }

        void setPiLastname(String newLastname) {
            if (!isLocked()) {
                // The regex removes only leading and trailing whitespace, so "  ab c " becomes "ab
                // c". A null argument throws NullPointerException.
                piLastname = newLastname
                        .replaceAll("^\\s+|\\s+$", ""); // only trim
            }
        }

        String getPiFirstname() {
            return piFirstname;
        }

        void setPiFirstname(String newFirstname) {
            if (!isLocked()) {
                piFirstname = newFirstname
                        .replaceAll("^\\s+|\\s+$", ""); // only trim
            }
        }

        String getPiEmployeeNumer() {
            return piEmployeeNumer;
        }

        void setPiEmployeeNumer(String newEmployeeNumber) {
            if (!isLocked()) {
                piEmployeeNumer = newEmployeeNumber
                        .replaceAll("^\\s+|\\s+$", ""); // only trim
            }
        }

        void piLock() {
            piLock = true;
        }

        void piUnlock() {
            piLock = false;
        }

        Boolean isLocked() {
            return piLock;
        }

        /**
         * The copy is unlocked whatever this object's lock state, and it shares the immutable
         * strings.
         */
        public PersonalInformation clone() {
            PersonalInformation pi;
            pi = new PersonalInformation(piLastname, piFirstname, piEmployeeNumer);
            pi.piUnlock();
            return pi;
        }

        /**
         * Unlike the constructor, this leaves empty strings rather than null, and it ignores the
         * lock.
         */
        void clear() {
            piLastname = "";
            piFirstname = "";
            piEmployeeNumer = "";
            piLock = false;
        }

    }
