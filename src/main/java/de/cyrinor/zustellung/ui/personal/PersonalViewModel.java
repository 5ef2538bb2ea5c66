package de.cyrinor.zustellung.ui.personal;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import de.cyrinor.zustellung.personal.EmploymentContract;
import de.cyrinor.zustellung.personal.Person;

/**
 * The shared personal data.
 */
public class PersonalViewModel extends ViewModel {
    // Create a LiveData with a Person
    private final MutableLiveData<Person> person = new MutableLiveData<>();
    /**
     * The contract being created or edited, shared between the list and the editor.
     */
    private final MutableLiveData<EmploymentContract> employmentContract = new MutableLiveData<>();
    /**
     * True when an existing contract is being edited, false for a new one. It reads as false until
     * first set.
     */
    private final MutableLiveData<Boolean> editMode = new MutableLiveData<>();



    /**
     * Returns the underlying {@link MutableLiveData}.
     *
     * @return person.
     */
    MutableLiveData<Person> person() {
        return person;
    }

    /**
     * Set the {@link Person}.
     *
     * @param person
     */
    void setPerson( Person person){
        // Copies into the held instance instead of storing the argument. setValue then notifies
        // observers even though the object identity did not change.
        Person p = getPerson();
        p.set(person);
        this.person.setValue(p);
    }

    /**
     * Get the person from the {@link MutableLiveData<Person>}.
     * <p>
     * If no value has been set, a new {@link Person} is created and stored.
     *
     * @return the {@link Person}.
     */
    Person getPerson(){
        // Created lazily on first access and stored. Callers therefore never receive null, and
        // later calls return this same instance.
        Person p = person.getValue();
        if(p == null){
            p = new Person();
            person.setValue(p);
        }
        return p;
    }

    /**
     * Return the underlying {@link MutableLiveData<EmploymentContract>}.
     *
     * @return the {@link MutableLiveData<EmploymentContract>}.
     */
    MutableLiveData<EmploymentContract> employmentContract() {
        return employmentContract;
    }

    /**
     * Set the {@link EmploymentContract}.
     *
     * @param contract
     */
    void setEmploymentContract(EmploymentContract contract){
        // Same copy-into-held-instance rule as setPerson.
        EmploymentContract c = getEmploymentContract();
        c.set(contract);
        employmentContract().setValue(c);
    }

    /**
     * Get the {@link EmploymentContract} from the {@link MutableLiveData<EmploymentContract>}.
     *
     * @return the {@link EmploymentContract}
     */
    EmploymentContract getEmploymentContract() {
        EmploymentContract c = employmentContract.getValue();
        if(c == null){
            c = new EmploymentContract();
            employmentContract().setValue(c);
        }
        return c;
    }

    /**
     * Return the underlying {@link MutableLiveData<Boolean>} edit flag.
     * <p>
     * This flag indicates, if the {@link EmploymentContractFragment}, that uses the {@link PersonalViewModel}
     * is in edit mode or not.
     *
     * @return the {@link MutableLiveData<Boolean>}.
     */
    MutableLiveData<Boolean> editMode() {
        return editMode;
    }

    /**
     * Set the {@link MutableLiveData<Boolean>}.
     * <p>
     * This flag indicates, if the {@link EmploymentContractFragment}, that uses the {@link PersonalViewModel}
     * is in edit mode or not.
     *
     * @param editMode, the new mode.
     */
    void setEditMode(boolean editMode){
        editMode().setValue(editMode);
    }

    /**
     * Get the {@link Boolean} from the {@link MutableLiveData<Boolean>}.
     * <p>
     * If no value has been set, this method will init the data with false.
     *
     * @return the {@link Boolean}.
     */
    boolean getEditMode() {
        Boolean b = editMode.getValue();
        if(b == null){
            // The default is stored, so observers also see false from now on.
            b = false;
            editMode.setValue(b);
        }
        return b;
    }
}
